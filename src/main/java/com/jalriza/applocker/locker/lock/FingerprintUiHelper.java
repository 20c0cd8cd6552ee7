/*
 * Drives one fingerprint authentication through FingerprintManager and mirrors its progress in an
 * icon and a status text. startListening opens a session under a new CancellationSignal, and
 * stopListening cancels it while marking the cancel as self-made, so the error that cancel
 * produces is ignored. Failures and help show a message that reverts to the hint after 1600 ms. A
 * real error also calls onGoToBackup after 1600 ms, and a match calls onAuthenticated after 1300
 * ms. Delayed work is posted on the icon and status views.
 */
package com.jalriza.applocker.locker.lock;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriza.applocker.R;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final TextView statusText;
    /**
     * Non-null only between startListening and stopListening.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Cancelling still delivers onAuthenticationError; this flag tells that case apart from a real
     * error.
     */
    private boolean selfCancelled;
    private Context context;
    private final FingerprintCallback callback;
    private final ImageView icon;

    FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon, TextView statusText, FingerprintCallback callback, Context context) {
        this.fingerprintManager = fingerprintManager;
        this.context = context;
        this.icon = icon;
        this.statusText = statusText;
        this.callback = callback;
    }

    /**
     * Both hardware and at least one enrolled finger are required.
     */
    public boolean isFingerprintAvailable() {
        return (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints());

    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }


    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            showError(errString);
            // The error ends the session, so once the message has shown, the callback switches to
            // the backup.
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onGoToBackup();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showError(icon.getResources().getString(
                R.string.fingerprint_not_verified_text));
    }

    /**
     * The system's help text is not shown; the generic not-verified text replaces it.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(icon.getResources().getString(
                R.string.fingerprint_not_verified_text));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Dropping a pending reset keeps it from overwriting the success state.
        statusText.removeCallbacks(resetErrorRunnable);
        icon.setImageResource(R.drawable.ic_fingerprint_success);
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.colorPrimary, null));
        statusText.setText(
                statusText.getResources().getString(R.string.fingerprint_verified_text));
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, 1300);
    }

    private void showError(CharSequence error) {
        icon.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(error);
        statusText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_orange_light));
        // Removing before posting restarts the timer: two failures 1000 ms apart revert 2600 ms
        // after the first.
        statusText.removeCallbacks(resetErrorRunnable);
        statusText.postDelayed(resetErrorRunnable, 1600);
    }

    public interface FingerprintCallback {
        void onAuthenticated();

        void onGoToBackup();
    }

    private Runnable resetErrorRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getHintTextColors());
            statusText.setText(statusText.getResources().getString(R.string.fingerprint_hint));
            icon.setImageResource(R.drawable.ic_fingerprint);
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without a sensor or an enrolled finger, nothing starts and no callbacks will come.
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        // Cleared so that errors in this new session count as real.
        selfCancelled = false;
        fingerprintManager
                .authenticate(cryptoObject, cancellationSignal, 0, this, null);
        icon.setImageResource(R.drawable.ic_fingerprint);
    }
}
