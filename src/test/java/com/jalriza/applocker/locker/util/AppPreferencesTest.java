/*
 * Checks, through Robolectric, how AppPreferences turns stored strings into ints and falls back to
 * resource defaults. It also checks that isPasswordEmpty looks only at the key that belongs to the
 * current lock type.
 */
package com.jalriza.applocker.locker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    /**
     * Built on the test application; each write uses commit() so the value is stored before the
     * next read.
     */
    private final AppPreferences preferences = new AppPreferences(TestSupport.app());

    @Test
    public void readsTheStringsTheSettingsScreenStores() {
        preferences.putString(R.string.pref_key_pattern_size, "5").commit();
        assertEquals(5, preferences.getInt(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size));
        // An unparsable value such as "five" does not throw: getInt falls back to the default
        // resource, which the test expects to be 3.
        preferences.putString(R.string.pref_key_pattern_size, "five").commit();
        assertEquals(3, preferences.getInt(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size));

        // No background has been stored, so getString yields null while getStringOrDefault
        // substitutes the resource default.
        assertNull(preferences.getString(R.string.pref_key_background));
        assertEquals("#FF263238",
                preferences.getStringOrDefault(R.string.pref_key_background, R.string.pref_def_background));
    }

    @Test
    public void passwordIsEmptyForTheCurrentLockTypeOnly() {
        assertEquals(1, preferences.getCurrentLockType());
        assertTrue(preferences.isPasswordEmpty());
        preferences.putString(R.string.pref_key_password, "1234").commit();
        assertFalse(preferences.isPasswordEmpty());

        // With lock type 2 the stored password no longer counts; only the pattern key decides
        // emptiness.
        preferences.put(R.string.pref_key_lock_type, 2).commit();
        assertTrue(preferences.isPasswordEmpty());
        preferences.putString(R.string.pref_key_pattern, "\0\1\2").commit();
        assertFalse(preferences.isPasswordEmpty());
    }
}
