/*
 * Tests the settings screen, opened through drawer row 3 of an authorized MainActivity. Rows are
 * found by scanning the fragment's ListView for the Preference object itself. User input is
 * imitated by calling the preference's change listener and storing the value only if the listener
 * accepts it. Stored results are then read back through AppPreferences, so each test checks the
 * listener logic and what actually reached storage.
 */
package com.jalriza.applocker.locker.ui;

import static com.jalriza.applocker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;
import com.jalriza.applocker.locker.lock.AppLockService;
import com.jalriza.applocker.locker.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final AppPreferences preferences = new AppPreferences(app());
    private MainActivity activity;
    private SettingsFragment fragment;

    @Before
    public void openSettingsFromTheDrawer() throws Exception {
        activity = TestSupport.authorizedMainActivity();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_list);
        // Row 3 of the drawer opens the settings fragment; idling lets the fragment transaction
        // run before the fragment is looked up.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 0);
        TestSupport.idle();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Preference find(int keyRes) {
        return fragment.findPreference(activity.getString(keyRes));
    }

    /** Taps the preference's row in the settings list; false when it is not listed. */
    private boolean tap(int keyRes) {
        // The settings list adapter holds the Preference objects, so each row is compared by
        // identity with the looked-up preference. When no row matches, as with a removed category,
        // nothing is clicked and false is returned.
        ListView list = (ListView) fragment.getView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == find(keyRes)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                TestSupport.idle();
                return true;
            }
        }
        return false;
    }

    /** What an edit or list dialog does with the value the user gave. */
    private static void enter(Preference preference, String value) {
        // Mirrors a dialog closing: the value is written only when there is no listener or the
        // listener returns true. Any preference that is not an EditTextPreference is cast to
        // ListPreference, so only those two kinds may be passed.
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText(value);
            } else {
                ((ListPreference) preference).setValue(value);
            }
        }
    }

    private String stored(int keyRes) {
        return preferences.getString(keyRes);
    }

    @Test
    public void listsThePreferencesOfThePasswordLock() {
        // Under the password lock, the switch-buttons row is listed and the pattern-size row is
        // not; the lock-type summary names the password type, and the recovery summary includes
        // the code 12345678.
        assertEquals(activity.getString(R.string.fragment_title_settings), activity.getTitle());
        assertTrue(tap(R.string.pref_key_switch_buttons));
        assertFalse("the pattern category is left out", tap(R.string.pref_key_pattern_size));
        assertEquals(activity.getString(R.string.pref_list_lock_type_password), find(R.string.pref_key_lock_type).getSummary());
        assertTrue(find(R.string.pref_key_recovery_code).getSummary().toString().contains("12345678"));
    }

    @Test
    public void delayTimeIsNormalisedAndZeroTurnsTheDelayOff() {
        // "007" is stored as "7", so leading zeros are removed. Entering "0" unchecks the delay
        // checkbox and stores false for the delay status.
        tap(R.string.pref_key_delay_status);
        enter(find(R.string.pref_key_delay_time), "007");
        assertEquals("7", stored(R.string.pref_key_delay_time));
        enter(find(R.string.pref_key_delay_time), "0");
        assertFalse(((CheckBoxPreference) find(R.string.pref_key_delay_status)).isChecked());
        assertFalse(preferences.getBoolean(R.string.pref_key_delay_status, R.bool.pref_def_delay_status));
    }

    @Test
    public void galleryBackgroundStoresThePickedImage() {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);

        // Choosing the gallery value starts a chooser for result; a RESULT_OK answer with a
        // content URI stores that URI string as the background.
        enter(find(R.string.pref_key_background), activity.getString(R.string.pref_val_bg_gallery));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", stored(R.string.pref_key_background));
    }

    @Test
    public void newPatternSizeStartsPatternCreationAndLeavesTheStoredSize() {
        // With lock type 2 stored, the switch-buttons row is no longer listed.
        preferences.put(R.string.pref_key_lock_type, 2).commit();
        assertFalse(tap(R.string.pref_key_switch_buttons));
        String before = stored(R.string.pref_key_pattern_size);
        // Choosing size 4 starts lock creation with create_type 2 and pattern_size 4, while the
        // stored size stays as it was.
        enter(find(R.string.pref_key_pattern_size), "4");
        Intent creation = shadowOf(app()).getNextStartedService();
        assertEquals(2, creation.getIntExtra("create_type", 0));
        assertEquals(4, creation.getIntExtra("pattern_size", 0));
        assertEquals(before, stored(R.string.pref_key_pattern_size));
    }

    @Test
    public void hideLauncherIconNeedsDialLaunchAndDisablesTheLauncherEntry() {
        // Hide-launcher-icon is enabled only after dial launch is turned on. Hiding the icon
        // disables the MainActivityLauncher component and locks the dial-launch row so it cannot
        // be switched off.
        tap(R.string.pref_key_dial_launch);
        assertTrue(find(R.string.pref_key_hide_launcher_icon).isEnabled());
        tap(R.string.pref_key_hide_launcher_icon);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity,
                        "com.jalriza.applocker.locker.ui.MainActivityLauncher")));
        assertFalse("dial launch stays on while the icon is hidden", find(R.string.pref_key_dial_launch).isEnabled());
    }

    @Test
    public void aChangeRestartsTheRunningLockService() {
        // Creating the service makes it count as running, and clearing the started-service record
        // makes sure the next started entry comes from the restart. A toggle such as vibrate must
        // then stop and start AppLockService.
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class).create();
        shadowOf(app()).clearStartedServices();
        tap(R.string.pref_key_vibrate);
        assertEquals(AppLockService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(AppLockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void changelogAndCreditsOpenTheirDialogs() {
        // Clearing earlier dialogs means the first assertion sees only the changelog dialog.
        ShadowAlertDialog.reset();
        tap(R.string.pref_key_changelog);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.changelog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(R.string.pref_key_credits);
        assertEquals(activity.getString(R.string.pref_tit_cat_about_credits),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
