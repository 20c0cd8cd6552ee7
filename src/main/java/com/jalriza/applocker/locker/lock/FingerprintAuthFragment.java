/*
 * Shows a fingerprint prompt as a dialog drawn above other apps, then finishes the activity that
 * hosts it once the prompt is done. onCreateView builds the views and a FingerprintUiHelper, which
 * reports back through onAuthenticated and onGoToBackup. onResume starts listening and onPause
 * stops it, so setCryptoObject and setAuthType take effect only if called before onResume.
 * authType is the shared state: FINGERPRINT shows the sensor views, while PASSWORD hides them and
 * closes the host. On success the running LockService is unlocked before the host is finished.
 */
package com.jalriza.applocker.locker.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.jalriza.applocker.R;

public class FingerprintAuthFragment extends DialogFragment implements FingerprintUiHelper.FingerprintCallback {

    private static final String TAG = FingerprintAuthFragment.class.getSimpleName();
    /**
     * Decides whether onResume starts the sensor; goToBackup moves it to PASSWORD, after which
     * later resumes no longer listen.
     */
    private AuthType authType;
    private View fingerprintContainer;
    private FingerprintUiHelper fingerprintUiHelper;
    private InputMethodManager inputMethodManager;
    private SharedPreferences preferences;
    /**
     * Handed to authenticate on each onResume; it stays null unless setCryptoObject ran first.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private Button cancelButton;
    private Context context;


    private final Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    public FingerprintAuthFragment() {
        authType = AuthType.FINGERPRINT;

    }

    /**
     * Runs 1300 ms after a match, posted by the helper. The service is unlocked before the host
     * closes, and a failure while finishing is only printed.
     */
    @Override
    public void onAuthenticated() {
        Log.d(TAG, "onAuthenticated: ");
        LockService service = LockService.getInstance();
        if (service != null) {
            service.unlock();
        }
        try {
            finishActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onGoToBackup() {
        goToBackup();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        inputMethodManager = context.getSystemService(InputMethodManager.class);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Keeps this instance, with its helper and authType, across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        Log.d(TAG, "setCryptoObject: ");
        this.cryptoObject = cryptoObject;
    }

    /**
     * If PASSWORD is set before the view is built, onCreateView hides the sensor views and
     * finishes the host at once.
     */
    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");

        if (getDialog() != null)
            getDialog().setTitle(getString(R.string.application_name));
        if (getDialog() != null && getDialog().getWindow() != null) {
            // From API 26, apps must use the overlay type to draw over other apps; older releases
            // take the system alert type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                getDialog().getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel flag is raised only while the lock service runs, but the host is
                // finished either way.
                if (getActivity() != null && AppLockService.isRunning(getActivity())) {
                    AppLockService.authCancelled = true;
                }
                finishActivity();
            }
        });
        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        // Needs cancelButton and fingerprintContainer assigned above; with PASSWORD set
        // beforehand, this call already finishes the host.
        updateStage();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintUiHelper = new FingerprintUiHelper(
                    context.getSystemService(FingerprintManager.class),
                    v.findViewById(R.id.fingerprint_icon),
                    v.findViewById(R.id.fingerprint_status), this, getActivity());
            // No sensor or no enrolled finger switches straight to the backup, which closes the
            // host before the view is even returned.
            if (!fingerprintUiHelper.isFingerprintAvailable()) {
                goToBackup();
            }
        }

        return v;
    }

    /**
     * Only a FingerprintAuthenticationActivity host is finished; any other host stays open.
     * Repeated calls, as from cancel followed by onDestroyView, just call finish again.
     */
    private void finishActivity() {
        Log.d(TAG, "finishActivity: ");
        if (getActivity() != null) {
            if (getActivity() instanceof FingerprintAuthenticationActivity) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView: ");
        super.onDestroyView();
        // Tearing down the view, by dismissal or otherwise, also finishes the host.
        try {
            finishActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        // Releases the sensor while hidden; the helper marks this cancel as its own, so no switch
        // to the backup follows.
        fingerprintUiHelper.stopListening();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        if (authType == AuthType.FINGERPRINT) {
            fingerprintUiHelper.startListening(cryptoObject);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void goToBackup() {
        Log.d(TAG, "goToBackup: ");
        // The order is that updateStage hides the views and finishes the host, then listening
        // stops; stopListening does nothing if listening never started, as when this is called
        // from onCreateView.
        authType = AuthType.PASSWORD;
        updateStage();

        fingerprintUiHelper.stopListening();
    }

    private void updateStage() {
        Log.d(TAG, "updateStage: ");
        // NEW_FINGERPRINT_ENROLLED leaves the views as they are.
        switch (authType) {
            case FINGERPRINT:

                cancelButton.setText(R.string.cancel);
                fingerprintContainer.setVisibility(View.VISIBLE);
                break;
            case PASSWORD:
                // The backup is the lock's own password or pattern, under this dialog.
                fingerprintContainer.setVisibility(View.GONE);
                finishActivity();
                break;
        }
    }

    public enum AuthType {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }
}
