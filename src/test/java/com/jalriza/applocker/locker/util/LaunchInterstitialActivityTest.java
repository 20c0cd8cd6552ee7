/*
 * Verifies with Robolectric's activity controller that LaunchInterstitialActivity stays open after
 * its first full setup pass and finishes itself once it is paused and resumed again.
 */
package com.jalriza.applocker.locker.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchInterstitialActivityTest {

    @Test
    public void staysOnItsFirstResumeAndClosesOnTheSecond() {
        ActivityController<LaunchInterstitialActivity> controller =
                Robolectric.buildActivity(LaunchInterstitialActivity.class).setup();
        assertFalse(controller.get().isFinishing());
        // This pause and resume is the activity's second resume, which is expected to make it
        // finish.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }
}
