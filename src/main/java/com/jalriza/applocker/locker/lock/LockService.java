/*
 * Runs one lock overlay at a time. Each start request carries the package to guard and, for lock
 * creation, the lock type and pattern size; onStartCommand builds a LockConfig, adjusts it for
 * creation and replaces any overlay already shown. Entries go through onEntered, which either
 * checks them against the stored secret or hands them to the two-step creation flow. A correct
 * entry or finished creation calls unlock, which records the time in the static map that
 * AppLockService reads and then hides the overlay and stops the service. When unlocking, the
 * fingerprint activity may also be opened, with fingerprintCrypto prepared first; instance is
 * public through getInstance while the service exists.
 */
package com.jalriza.applocker.locker.lock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.util.AppPreferences;
import com.jalriza.applocker.locker.util.PermissionUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Shows the lock screen as an overlay window over the app it guards, built from a LockConfig: a
 * password field or a PatternView. The same overlay creates a new lock, asking for the new secret
 * twice. A pattern is stored as one char per cell, row * 3 + column, which PatternParser reads.
 */
public class LockService extends Service {

    public static final String TAG = "LockService";
    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_CREATE_TYPE = "create_type";
    private static final String EXTRA_PATTERN_SIZE = "pattern_size";
    private static final String FINGERPRINT_KEY_NAME = "com.jalriza.applocker.locker.fingerprint";

    /**
     * Cipher for the fingerprint prompt, prepared from an AndroidKeyStore key; null where that
     * store does not exist.
     */
    public static Cipher fingerprintCrypto;
    /**
     * Set in onCreate and cleared in onDestroy; null whenever no lock service exists.
     */
    private static LockService instance;
    /** SystemClock.elapsedRealtime() of the last time each package passed its lock. */
    private static final Map<String, Long> unlockTimes = new HashMap<>();

    private WindowManager windowManager;
    private View lockView;
    private TextView statusView;
    private EditText passwordView;
    private PatternView patternView;
    private LockConfig config;
    private String packageName;
    /** 0 while unlocking; the lock type while creating a lock. */
    private int createType;
    /** The first entry of a new secret, until it is confirmed. */
    private String newSecret;
    /**
     * The id of the newest start request, so hideLockView can stop only the request it belongs to.
     */
    private int lastStartId;

    public static LockService getInstance() {
        return instance;
    }

    /**
     * Shows the lock for a package; it counts as unlocked once the right secret is entered.
     */
    public static void showLock(Context context, String packageName) {
        context.startService(new Intent(context, LockService.class).putExtra(EXTRA_PACKAGE, packageName));
    }

    /**
     * Size 0 keeps the pattern size that LockConfig loaded.
     */
    public static void startLockCreation(Context context, int type) {
        startLockCreationWithSize(context, type, 0);
    }

    /**
     * @param type 1 password, 2 pattern
     * @param size pattern size, or 0 for the stored one
     */
    public static void startLockCreationWithSize(Context context, int type, int size) {
        context.startService(new Intent(context, LockService.class)
                .putExtra(EXTRA_PACKAGE, context.getPackageName())
                .putExtra(EXTRA_CREATE_TYPE, type)
                .putExtra(EXTRA_PATTERN_SIZE, size));
    }

    /**
     * @return SystemClock.elapsedRealtime() when the package last passed its lock, 0 if never
     */
    public static long getUnlockTime(String packageName) {
        // A package missing from the map, which includes any after the process restarts, reads as
        // never unlocked.
        Long time = unlockTimes.get(packageName);
        return time == null ? 0 : time;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before anything else so that hiding later can tell whether a newer request
        // arrived since.
        lastStartId = startId;
        // Without an intent there is no package or mode to show, so the request ends at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        packageName = intent.getStringExtra(EXTRA_PACKAGE);
        createType = intent.getIntExtra(EXTRA_CREATE_TYPE, 0);
        // Any half-entered new secret from an earlier request is dropped.
        newSecret = null;
        // Settings are read again on each request, so a changed lock type or colour shows on the
        // next lock.
        config = new LockConfig(this);
        if (createType != 0) {
            // The new pattern is shown while it is drawn.
            config.lockType = createType;
            config.patternStealth = false;
            // Only a positive size overrides the stored one; 0 or a missing extra keeps it.
            int size = intent.getIntExtra(EXTRA_PATTERN_SIZE, 0);
            if (size > 0) {
                config.patternSize = size;
            }
        }
        Log.d(TAG, "onStartCommand: package: " + packageName + ", createType: " + createType);
        showLockView();

        // The prompt is opened only for unlocking, only with fingerprint hardware, and not again
        // after the user cancelled it for the current front app.
        if (createType == 0 && PermissionUtils.detectFingerPrintHardware(this)
                && !AppLockService.authCancelled) {
            prepareFingerprintCrypto();
            startActivity(new Intent(this, FingerprintAuthenticationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a still-attached overlay is removed; hideLockView clears the field first, so its
        // view is not removed twice.
        if (lockView != null) {
            windowManager.removeView(lockView);
            lockView = null;
        }
        instance = null;
    }

    /**
     * The guarded package counts as unlocked and the overlay goes.
     */
    public void unlock() {
        Log.d(TAG, "unlock: " + packageName);
        // A creation started without a package records no unlock time.
        if (packageName != null) {
            unlockTimes.put(packageName, SystemClock.elapsedRealtime());
        }
        hideLockView();
    }

    private void showLockView() {
        // A second request replaces the shown overlay instead of stacking a new window on top of
        // it.
        if (lockView != null) {
            windowManager.removeView(lockView);
        }
        lockView = LayoutInflater.from(this).inflate(R.layout.view_lock, null);
        PermissionUtils.setViewBackground(lockView, loadBackground());
        ((TextView) lockView.findViewById(R.id.lock_message)).setText(config.lockMessage);
        statusView = lockView.findViewById(R.id.lock_status);
        passwordView = lockView.findViewById(R.id.lock_password);
        patternView = lockView.findViewById(R.id.lock_pattern);
        View okButton = lockView.findViewById(R.id.lock_ok);
        View cancelButton = lockView.findViewById(R.id.lock_cancel);
        // Removing and adding the cancel button back moves it to the last position in its button
        // row.
        if (config.switchButtons) {
            ViewGroup buttons = (ViewGroup) cancelButton.getParent();
            buttons.removeView(cancelButton);
            buttons.addView(cancelButton);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // Type 1 is the password form; any other type shows the pattern grid.
        if (config.lockType == 1) {
            patternView.setVisibility(View.GONE);
            statusView.setText(createType == 0 ? R.string.lock_enter_password : R.string.lock_new_password);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEntered(passwordView.getText().toString());
                }
            });
        } else {
            passwordView.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            statusView.setText(createType == 0 ? R.string.lock_draw_pattern : R.string.lock_new_pattern);
            // setSize clears the grid, so it runs before the other pattern settings.
            patternView.setSize(config.patternSize);
            patternView.setCircleDrawable(config.patternColorRes);
            patternView.setStealth(config.patternStealth);
            patternView.setOnPatternListener(new PatternView.OnPatternListener() {
                @Override
                public void onPatternDetected(List<PatternView.Cell> pattern) {
                    StringBuilder entry = new StringBuilder();
                    for (PatternView.Cell cell : pattern) {
                        // Each selected cell becomes one char, so on a 3 x 3 grid the diagonal
                        // (0,0), (1,1), (2,2) gives the chars 0, 4 and 8.
                        entry.append((char) (cell.row * 3 + cell.column));
                    }
                    onEntered(entry.toString());
                }
            });
        }

        // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // earlier versions use TYPE_PHONE. With flags 0 the window can take focus, so the password
        // field can receive typing.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                0, PixelFormat.TRANSLUCENT);
        try {
            // A value that is not a number leaves the window's orientation at its default.
            params.screenOrientation = Integer.parseInt(config.orientation);
        } catch (NumberFormatException e) {
            Log.d(TAG, "showLockView: orientation unspecified: " + config.orientation);
        }
        // The window is added before the show animation starts, so the animation runs on a visible
        // view.
        windowManager.addView(lockView, params);
        // A resource id of 0 means no show animation.
        if (config.animShowRes != 0) {
            Animation animation = AnimationUtils.loadAnimation(this, config.animShowRes);
            animation.setDuration(config.animShowMillis);
            lockView.findViewById(R.id.lock_content).startAnimation(animation);
        }
    }

    /**
     * The overlay goes after the hide animation, if any, and the service stops unless another
     * lock was asked for since.
     */
    private void hideLockView() {
        // The view and start id are captured and the field cleared first, so a new overlay shown
        // during the hide animation is not the one removed.
        final View view = lockView;
        final int startId = lastStartId;
        lockView = null;
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    windowManager.removeView(view);
                }
                // stopSelf with an id stops the service only if no newer start request arrived, so
                // a lock requested meanwhile stays up.
                stopSelf(startId);
            }
        };
        // With a hide animation, removal waits for its duration; fill-after keeps the view in its
        // end state until then.
        if (view != null && config.animHideRes != 0) {
            Animation animation = AnimationUtils.loadAnimation(this, config.animHideRes);
            animation.setDuration(config.animHideMillis);
            animation.setFillAfter(true);
            view.findViewById(R.id.lock_content).startAnimation(animation);
            new Handler().postDelayed(remove, config.animHideMillis);
        } else {
            remove.run();
        }
    }

    /**
     * Leaving a lock goes to the home screen, and the app stays locked; leaving lock creation
     * stores nothing.
     */
    private void cancel() {
        // Only an unlock leaves to the home screen; cancelling creation just closes the overlay,
        // and the unconfirmed secret was never saved.
        if (createType == 0) {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        hideLockView();
    }

    private void onEntered(String entry) {
        if (createType != 0) {
            onNewSecretEntered(entry);
            return;
        }
        // A pattern is compared after PatternParser.parse on both sides; with no stored pattern no
        // entry is right.
        boolean right = config.lockType == 1 ? entry.equals(config.password)
                : config.pattern != null
                && PatternParser.parse(entry).equals(PatternParser.parse(config.pattern));
        if (right) {
            unlock();
            return;
        }
        // The field is cleared after any wrong entry, even in pattern mode where it is hidden.
        passwordView.setText("");
        if (config.lockType == 1) {
            statusView.setText(R.string.lock_wrong_password);
        } else if (config.patternHideError) {
            patternView.clear();
        } else {
            statusView.setText(R.string.lock_wrong_pattern);
            patternView.showError();
        }
        // A 200 ms buzz marks a wrong entry when vibration is enabled.
        if (config.vibrate) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    private void onNewSecretEntered(String entry) {
        // Both inputs are reset after every creation step, since only one of them is visible.
        passwordView.setText("");
        patternView.clear();
        // An empty entry, such as OK on a blank password, leaves the creation step unchanged.
        if (entry.isEmpty()) {
            return;
        }
        // The first entry is kept and the user is asked to enter it again.
        if (newSecret == null) {
            newSecret = entry;
            statusView.setText(R.string.lock_confirm);
        } else if (!newSecret.equals(entry)) {
            newSecret = null;
            statusView.setText(R.string.lock_mismatch);
        } else {
            AppPreferences preferences = new AppPreferences(this);
            // The lock type is saved along with the secret, and for a pattern also its grid size,
            // which the check needs to read the secret back.
            preferences.put(R.string.pref_key_lock_type, createType).apply();
            if (createType == 1) {
                preferences.putString(R.string.pref_key_password, entry).apply();
            } else {
                preferences.putString(R.string.pref_key_pattern, entry).apply();
                preferences.put(R.string.pref_key_pattern_size, config.patternSize).apply();
            }
            // Whoever just created the lock has passed it.
            unlock();
        }
    }

    /**
     * A colour of the settings' background list, or an image URI picked from the gallery; the
     * default colour when neither can be read.
     */
    private Drawable loadBackground() {
        try {
            // A colour string such as "#000000" parses here; anything else throws and is tried as
            // a URI.
            return new ColorDrawable(Color.parseColor(config.background));
        } catch (IllegalArgumentException notAColor) {
            Log.d(TAG, "loadBackground: image: " + config.background);
        }
        // The stream is closed by try-with-resources; decoding failures return null and read or
        // permission errors are caught, and both fall back to the default.
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(config.background))) {
            Drawable image = Drawable.createFromStream(in, config.background);
            if (image != null) {
                return image;
            }
        } catch (Exception e) {
            Log.w(TAG, "loadBackground: " + e);
        }
        // The default comes from the background preference's default string, which must itself be
        // a colour.
        return new ColorDrawable(Color.parseColor(getString(R.string.pref_def_background)));
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static void prepareFingerprintCrypto() {
        try {
            // load(null) is how the AndroidKeyStore is opened; it has no file or password.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The key is generated only once under its alias and reused on later calls.
            if (!keyStore.containsAlias(FINGERPRINT_KEY_NAME)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
                generator.generateKey();
            }
            // The transformation matches the block mode and padding the key was created with; a
            // mismatch would make init fail.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(FINGERPRINT_KEY_NAME, null));
            // Assigned only on success, so a failure leaves the field at its previous value.
            fingerprintCrypto = cipher;
        } catch (Exception e) {
            Log.w(TAG, "prepareFingerprintCrypto: no AndroidKeyStore key: " + e);
        }
    }
}
