/*
 * Drives LockService's overlay through TestSupport for both lock creation and unlocking. Password
 * creation asks twice and keeps only a matching pair, and a pattern is created with real touch
 * events and read back with PatternParser. Stored password and pattern locks must refuse a wrong
 * entry and take the right one. The status helper reads the overlay's message text, and draw turns
 * row and column pairs into one touch gesture.
 */
package com.jalriza.applocker.locker.lock;

import static com.jalriza.applocker.TestSupport.app;
import static com.jalriza.applocker.TestSupport.enterPassword;
import static com.jalriza.applocker.TestSupport.overlay;
import static com.jalriza.applocker.TestSupport.runStartedService;
import static com.jalriza.applocker.TestSupport.storeLock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;
import com.jalriza.applocker.locker.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final AppPreferences preferences = new AppPreferences(app());

    @Before
    public void setUp() throws Exception {
        // The unlock map is static, so unlocks from other tests would otherwise leak into these
        // assertions.
        TestSupport.forgetUnlocks();
    }

    private static String status() {
        return ((TextView) overlay().findViewById(R.id.lock_status)).getText().toString();
    }

    /** Drags a finger through the given cells of the overlay's pattern grid. */
    private static void draw(int size, int... rowColumnPairs) {
        PatternView view = (PatternView) overlay().findViewById(R.id.lock_pattern);
        // Each cell's centre is touched, with the column giving x and the row giving y, and the
        // view's width is used for both. For example, a width of 600 with size 3 gives 200-pixel
        // cells, so row 2, column 1 is touched at x 300, y 500.
        float cell = view.getWidth() / (float) size;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < rowColumnPairs.length; i += 2) {
            // The first pair starts the gesture and the rest extend it; all events share one
            // timestamp.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    (rowColumnPairs[i + 1] + 0.5f) * cell, (rowColumnPairs[i] + 0.5f) * cell, 0));
        }
        // ACTION_UP ends the drawing, so its coordinates play no part.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.idle();
    }

    @Test
    public void passwordCreationAsksTwiceAndStoresOnlyAMatch() {
        LockService.startLockCreation(app(), 1);
        runStartedService(LockService.class);
        enterPassword("1111");
        // A differing second entry shows the mismatch message and stores nothing.
        enterPassword("2222");
        assertEquals(app().getString(R.string.lock_mismatch), status());
        assertNull(preferences.getString(R.string.pref_key_password));

        // A fresh pair of equal entries is accepted and closes the overlay.
        enterPassword("1234");
        enterPassword("1234");
        assertNull(overlay());
        assertEquals("1234", preferences.getString(R.string.pref_key_password));
        assertEquals(1, preferences.getCurrentLockType());
    }

    @Test
    public void patternCreationByTouchStoresWhatPatternParserReads() {
        // Type 2 is the pattern lock, here with a 3 by 3 grid.
        LockService.startLockCreationWithSize(app(), 2, 3);
        runStartedService(LockService.class);
        // Draws the cells (0,0), (1,1), (2,2), (2,1) in that order, and the second draw confirms
        // them.
        draw(3, 0, 0, 1, 1, 2, 2, 2, 1);
        draw(3, 0, 0, 1, 1, 2, 2, 2, 1);

        assertNull(overlay());
        assertEquals(2, preferences.getCurrentLockType());
        assertEquals(3, preferences.getInt(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size));
        // The stored string parses back to the same cells in drawing order.
        assertEquals(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(1, 1),
                        PatternView.Cell.of(2, 2), PatternView.Cell.of(2, 1)),
                PatternParser.parse(preferences.getString(R.string.pref_key_pattern)));
    }

    @Test
    public void passwordLockRefusesAWrongPasswordAndTakesTheRightOne() {
        storeLock(1, "1234");
        LockService.showLock(app(), "com.example.mail");
        runStartedService(LockService.class);
        assertNotNull(overlay());

        enterPassword("0000");
        assertEquals(app().getString(R.string.lock_wrong_password), status());
        // A refused password leaves the unlock time at 0.
        assertEquals(0, LockService.getUnlockTime("com.example.mail"));

        enterPassword("1234");
        assertNull(overlay());
        assertTrue(LockService.getUnlockTime("com.example.mail") > 0);
    }

    @Test
    public void drawnPatternUnlocksAPatternLock() {
        // The pattern secret is stored directly, bypassing creation.
        storeLock(2, "\0\4\7");
        LockService.showLock(app(), "com.example.mail");
        runStartedService(LockService.class);

        draw(3, 0, 0, 0, 1);
        // A drawing that differs from the stored pattern is refused, and the overlay stays open.
        assertEquals(app().getString(R.string.lock_wrong_pattern), status());
        draw(3, 0, 0, 1, 1, 2, 1);
        assertNull(overlay());
    }
}
