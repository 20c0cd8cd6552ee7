/*
 * Tests the fingerprint prompt that LockService opens for a password lock when the shadow sensor
 * reports hardware, one enrolled print and the granted permission. Each test goes through
 * showLock, runs the resulting LockService start, then builds FingerprintAuthenticationActivity
 * from the activity intent that LockService sent. The tests check unlocking by fingerprint,
 * closing when no print is enrolled, and cancelling, which sets the static
 * AppLockService.authCancelled flag.
 */
package com.jalriza.applocker.locker.lock;

import static com.jalriza.applocker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticationActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetUnlocks();
        TestSupport.storeLock(1, "1234");
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprintSensor().setIsHardwareDetected(true);
        fingerprintSensor().setDefaultFingerprints(1);
    }

    @After
    public void tearDown() {
        // authCancelled is static, so a cancel would otherwise keep later tests from opening the
        // prompt.
        AppLockService.authCancelled = false;
    }

    private static ShadowFingerprintManager fingerprintSensor() {
        return Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
    }

    /** The prompt as the lock for a package opens it. */
    private FingerprintAuthenticationActivity openPromptFromLock() {
        LockService.showLock(app(), "com.example.mail");
        TestSupport.runStartedService(LockService.class);
        // Consumes the start request, so a later getNextStartedActivity sees only newer starts.
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        assertEquals(FingerprintAuthenticationActivity.class.getName(), prompt.getComponent().getClassName());
        return Robolectric.buildActivity(FingerprintAuthenticationActivity.class, prompt).setup().get();
    }

    private static FingerprintAuthFragment dialog(FingerprintAuthenticationActivity activity) {
        // The prompt's dialog fragment is found by this tag.
        return (FingerprintAuthFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FINGERPRINT_AUTH_FRAGMENT_TAG");
    }

    @Test
    public void aRecognisedFingerprintUnlocksThroughLockServiceAndCloses() {
        FingerprintAuthenticationActivity activity = openPromptFromLock();
        assertTrue(dialog(activity).getDialog().isShowing());
        assertEquals(app().getString(R.string.fingerprint_hint),
                ((TextView) dialog(activity).getView().findViewById(R.id.fingerprint_status)).getText().toString());

        fingerprintSensor().authenticationSucceeds();
        // The test gives the looper 1.5 s before checking the outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The password overlay is gone, an unlock time is recorded and the prompt finishes.
        assertNull(TestSupport.overlay());
        assertTrue(LockService.getUnlockTime("com.example.mail") > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoEnrolledFingerprintThePromptClosesOverThePasswordLock() {
        LockService.showLock(app(), "com.example.mail");
        TestSupport.runStartedService(LockService.class);
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        // Enrollment is cleared after LockService has already sent the prompt intent but before
        // the activity is created. The activity then finds no print, finishes at once and leaves
        // the password overlay in place.
        fingerprintSensor().setHasEnrolledFingerprints(false);
        FingerprintAuthenticationActivity activity =
                Robolectric.buildActivity(FingerprintAuthenticationActivity.class, prompt).setup().get();
        assertTrue(activity.isFinishing());
        assertNotNull(TestSupport.overlay());
    }

    @Test
    public void cancelClosesThePromptAndMarksItCancelledWhileTheServiceRuns() {
        // The service has to run for the cancel flag to be checked as in use.
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class).create();
        FingerprintAuthenticationActivity activity = openPromptFromLock();
        dialog(activity).getView().findViewById(R.id.cancel_button).performClick();
        assertTrue(AppLockService.authCancelled);
        assertTrue(activity.isFinishing());
        // Cancelling records no unlock.
        assertEquals(0, LockService.getUnlockTime("com.example.mail"));

        LockService.showLock(app(), "com.example.mail");
        TestSupport.runStartedService(LockService.class);
        // While the flag is set, the next lock for the same package does not start the prompt
        // again.
        assertNull("the prompt does not reopen", shadowOf(app()).getNextStartedActivity());
        service.destroy();
        // Destroying the service leaves isRunning false.
        assertFalse(AppLockService.isRunning(app()));
    }
}
