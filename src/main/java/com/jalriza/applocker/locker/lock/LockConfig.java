/*
 * Reads the lock screen's settings from AppPreferences into one Serializable object when
 * constructed. String choices for the show and hide animations and for the pattern colour are
 * mapped to resource IDs through getAnimationRes and getPatternCircleRes. Most fields are final,
 * but enabled, showBannerAds, patternStealth, patternSize and lockType can still be changed by
 * callers after loading.
 */
package com.jalriza.applocker.locker.lock;

import android.content.Context;
import android.support.annotation.Nullable;

import com.jalriza.applocker.R;
import com.jalriza.applocker.locker.util.AppPreferences;

import java.io.Serializable;

public class LockConfig implements Serializable {
    /**
     * Both flags start true and are not read from preferences.
     */
    public boolean enabled = true;
    public boolean showBannerAds = true;
    public final String orientation;
    public final Boolean vibrate;
    public final String lockMessage;
    public final String background;
    public final int animShowRes;
    public final int animShowMillis;
    public final int animHideRes;
    public final int animHideMillis;
    public final String password;
    public final boolean switchButtons;
    public final String pattern;
    public boolean patternStealth;
    public final boolean patternHideError;
    public int patternSize;
    public final int patternColorRes;
    /**
     * Set true by the constructor; it picks saved values over resource defaults for the background
     * and animations, and it lets a saved pattern colour apply.
     */
    private boolean useSavedSettings;
    public int lockType;

    public LockConfig(Context context) {
        this.useSavedSettings = true;

        AppPreferences preferences = new AppPreferences(context);

        lockType = preferences.getCurrentLockType();
        orientation = preferences.getString(R.string.pref_key_orientation);
        vibrate = preferences.getBoolean(R.string.pref_key_vibrate, R.bool.pref_def_vibrate);
        lockMessage = preferences.getString(R.string.pref_key_lock_message);
        if (this.useSavedSettings) {
            background = preferences.getStringOrDefault(R.string.pref_key_background, R.string.pref_def_background);
            // An animation value matching none of the known choices yields 0.
            animShowRes = getAnimationRes(context,
                    preferences.getStringOrDefault(R.string.pref_key_anim_show_type, R.string.pref_def_anim_show_type), true);
            animShowMillis = preferences.getInt(R.string.pref_key_anim_show_millis, R.string.pref_def_anim_show_millis);
            animHideRes = getAnimationRes(context,
                    preferences.getStringOrDefault(R.string.pref_key_anim_hide_type, R.string.pref_def_anim_hide_type), false);
            animHideMillis = preferences.getInt(R.string.pref_key_anim_hide_millis, R.string.pref_def_anim_hide_millis);
        } else {
            background = context.getString(R.string.pref_def_background);
            animShowRes = getAnimationRes(context, context.getString(R.string.pref_def_anim_show_type), true);
            animShowMillis = Integer.parseInt(context.getString(R.string.pref_def_anim_show_millis));
            animHideRes = getAnimationRes(context, context.getString(R.string.pref_def_anim_hide_type), false);
            animHideMillis = Integer.parseInt(context.getString(R.string.pref_def_anim_hide_millis));
        }
        password = preferences.getString(R.string.pref_key_password);
        switchButtons = preferences.getBoolean(R.string.pref_key_switch_buttons, R.bool.pref_def_switch_buttons);
        pattern = preferences.getString(R.string.pref_key_pattern);
        patternStealth = preferences.getBoolean(R.string.pref_key_pattern_stealth, R.bool.pref_def_pattern_stealth);
        patternHideError = preferences.getBoolean(R.string.pref_key_pattern_hide_error, R.bool.pref_def_pattern_error_stealth);
        patternSize = preferences.getInt(R.string.pref_key_pattern_size, R.string.pref_def_pattern_size);
        // useSavedSettings goes in as isCustom, so the saved colour is honoured only when saved
        // settings are in use.
        patternColorRes = getPatternCircleRes(context, this.useSavedSettings,
                preferences.getString(R.string.pref_key_pattern_color));
    }

    /**
     * Parse animation value to resource ID.
     *
     * @param context Context.
     * @param value   Animation value.
     * @param isShow  Should control display of lock screen or hide.
     * @return Resource ID for animation or 0 if value is invalid.
     */
    private static int getAnimationRes(Context context, @Nullable String value, boolean isShow) {
        if (value != null) {
            // Each choice is compared with its resource string, and isShow then picks the entering
            // or leaving variant, so the fade value with isShow false gives R.anim.fade_out.
            if (value.equals(context.getString(R.string.pref_val_anim_slide_left))) {
                return isShow ? R.anim.slide_in_left : R.anim.slide_out_left;
            } else if (value.equals(context.getString(R.string.pref_val_anim_slide_right))) {
                return isShow ? R.anim.slide_in_right : R.anim.slide_out_right;
            } else if (value.equals(context.getString(R.string.pref_val_anim_fade))) {
                return isShow ? R.anim.fade_in : R.anim.fade_out;
            }
        }
        // A null value, or one matching no choice, ends here.
        return 0;
    }

    /**
     * Get resource ID for pattern circle shape.
     *
     * @param context    Context.
     * @param isCustom   Are the settings for the pattern are the default or is it custom settings.
     * @param colorValue Pattern color value.
     * @return Resource ID for pattern circle shape.
     */
    private static int getPatternCircleRes(Context context, boolean isCustom, @Nullable String colorValue) {
        // The colour counts only when present and custom; for example, the green value with
        // isCustom true gives pattern_circle_green.
        if (colorValue != null && isCustom) {
            if (colorValue.equals(context.getString(R.string.pref_val_pattern_color_blue))) {
                return R.drawable.pattern_circle_blue;
            } else if (colorValue.equals(context.getString(R.string.pref_val_pattern_color_green))) {
                return R.drawable.pattern_circle_green;
            }
        }
        // White covers a null colour, an unknown colour and non-custom settings.
        return R.drawable.pattern_circle_white;
    }
}
