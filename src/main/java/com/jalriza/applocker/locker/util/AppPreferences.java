package com.jalriza.applocker.locker.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalriza.applocker.R;

import java.security.SecureRandom;

/**
 * Reads and writes the app's settings, keyed by string resource ids, in the preferences file that
 * the settings screen uses. The settings screen stores numbers as strings, so getInt parses them.
 */
public class AppPreferences {

    public static final String PREFS_NAME = "com.example.applocker.locker.prefs.default";

    private final Context context;
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored string, or null when none is stored
     */
    public String getString(int keyRes) {
        return preferences.getString(context.getString(keyRes), null);
    }

    public String getStringOrDefault(int keyRes, int defStringRes) {
        return preferences.getString(context.getString(keyRes), context.getString(defStringRes));
    }

    public boolean getBoolean(int keyRes, int defBoolRes) {
        return preferences.getBoolean(context.getString(keyRes),
                context.getResources().getBoolean(defBoolRes));
    }

    /**
     * A stored value that is not a number falls back to the default.
     */
    public int getInt(int keyRes, int defStringRes) {
        try {
            return Integer.parseInt(getStringOrDefault(keyRes, defStringRes));
        } catch (NumberFormatException e) {
            return Integer.parseInt(context.getString(defStringRes));
        }
    }

    /**
     * Booleans are stored as booleans, anything else as its string.
     */
    public SharedPreferences.Editor put(int keyRes, Object value) {
        if (value instanceof Boolean) {
            return preferences.edit().putBoolean(context.getString(keyRes), (Boolean) value);
        }
        return putString(keyRes, String.valueOf(value));
    }

    public SharedPreferences.Editor putString(int keyRes, String value) {
        return preferences.edit().putString(context.getString(keyRes), value);
    }

    /**
     * @return 1 for password, 2 for pattern
     */
    public int getCurrentLockType() {
        return getInt(R.string.pref_key_lock_type, R.string.pref_def_lock_type);
    }

    /**
     * @return true when no secret of the current lock type is stored
     */
    public boolean isPasswordEmpty() {
        String secret = getString(getCurrentLockType() == 1 ? R.string.pref_key_password
                : R.string.pref_key_pattern);
        return secret == null || secret.isEmpty();
    }

    public static String generateRecoveryCode(Context context) {
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    /**
     * Disables or enables the launcher entry (the activity-alias), not MainActivity itself.
     */
    public static void setLauncherIconHidden(Context context, boolean hidden) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, context.getPackageName() + ".locker.ui.MainActivityLauncher"),
                hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
