/*
 * Shows a fingerprint prompt over a screen that cannot be left with the back button. onCreate sets
 * the layout, finds the container, and then, on Android 6.0 and later, shows a dialog fragment
 * whose CryptoObject wraps LockService.fingerprintCrypto. The static isRunning flag is true from
 * the end of onCreate until onDestroy. Any pause finishes the activity, so the prompt lasts only
 * while it stays in front.
 */
package com.jalriza.applocker.locker.lock;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.jalriza.applocker.R;

public class FingerprintAuthenticationActivity extends AppCompatActivity
{

    // -----------------------------------------------------------------------------------------------------
    // Static variables
    public static final String tag = FingerprintAuthenticationActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and can be read without a reference to the
     * activity.
     */
    public static boolean isRunning = false;
    // -----------------------------------------------------------------------------------------------------
    // Views initialization

    private FrameLayout mainContainer;

    // -----------------------------------------------------------------------------------------------------
    // Methods

    private void initViews()
    {
        Log.d(tag, "initViews: ");
        this.mainContainer = this.findViewById(R.id.fingerprint_authentication_main_container);
    }

    private void addFingerprintAuthFragment()
    {
        Log.d(tag, "addFingerprintAuthFragment: ");

        // FingerprintManager exists only from API 23. Below that, no fragment is shown and the
        // activity displays only its layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // SDK_INT >= Marshmallow

            Log.i(tag, "addFingerprintAuthFragment: SDK_INT >= Marshmallow");

            FingerprintAuthFragment fingerprintAuthFragment = new FingerprintAuthFragment();

            // LockService.fingerprintCrypto is read at this moment, so it must already be prepared
            // before the activity is created.
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(LockService.fingerprintCrypto);

            fingerprintAuthFragment.setCryptoObject(cryptoObject);
            fingerprintAuthFragment.setAuthType(FingerprintAuthFragment.AuthType.FINGERPRINT);

            // The tag identifies this dialog within the support fragment manager.
            fingerprintAuthFragment.show(getSupportFragmentManager(), "FINGERPRINT_AUTH_FRAGMENT_TAG");
        }
    }
    // -----------------------------------------------------------------------------------------------------
    // Activity life cycle

    @Override
    public void onBackPressed()
    {
        // Back navigation is blocked while authenticating
        Log.d(tag, "onBackPressed: ");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        Log.d(tag, "onCreate: ");
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_fingerprint_authentication);

        this.initViews();

        this.addFingerprintAuthFragment();

        // This is set only after the fragment has been shown, at the end of onCreate.
        isRunning = true;
    }

    @Override
    protected void onDestroy()
    {
        Log.d(tag, "onDestroy: ");
        super.onDestroy();

        isRunning = false;
    }

    @Override
    protected void onPause()
    {
        Log.d(tag, "onPause: ");
        super.onPause();
        // Switching apps or turning off the screen finishes the activity, so authentication must
        // complete in one visit. onDestroy then resets isRunning.
        this.finish();
    }

    @Override
    protected void onResume()
    {
        Log.d(tag, "onResume: ");
        super.onResume();
    }

}
