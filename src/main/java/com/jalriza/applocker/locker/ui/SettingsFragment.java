/*
 * Builds the settings screen from R.xml.prefs on top of the preferences file named by
 * AppPreferences.PREFS_NAME, and reacts to edits and clicks. onCreate looks up each preference by
 * key, then initialize registers this fragment as change and click listener and shows the category
 * for the current lock type. onPreferenceChange can refuse a value, as it does for delay
 * normalisation and pattern size. Each change stored in the file while the listener is registered
 * then reaches onSharedPreferenceChanged, which refreshes enabled states and restarts
 * AppLockService. Clicks open the changelog, credits or lock type dialogs, and choosing a lock
 * type or pattern size starts a LockService flow.
 */
package com.jalriza.applocker.locker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalriza.applocker.R;
import com.jalriza.applocker.changelog.ChangelogDialog;
import com.jalriza.applocker.locker.lock.AppLockService;
import com.jalriza.applocker.locker.lock.LockService;
import com.jalriza.applocker.locker.util.AppPreferences;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Main settings with all preferences.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends android.support.v4.preference.PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();
    private AppPreferences preferencesHelper;
    /**
     * Preferences.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Edit Options.
     */
    private SharedPreferences.Editor editor;

    private CheckBoxPreference delayStatusPreference;
    private EditTextPreference delayTimePreference;
    private CheckBoxPreference hideNotificationIconPreference;

    /**
     * Selects an image from the gallery as background.
     */
    private void pickBackgroundFromGallery() {
        Log.d(TAG, "backgroundFromGallery: ");
        // An ACTION_PICK for any image type. Its result comes back to onActivityResult with
        // request code 0.
        Intent backgroundIntent = new Intent();
        backgroundIntent.setType("image/*");
        backgroundIntent.setAction(Intent.ACTION_PICK);

        PackageManager packageManager = getActivity().getPackageManager();

        // The chooser is launched only when at least one activity matches the pick intent;
        // otherwise a toast is shown instead.
        if (packageManager.queryIntentActivities(backgroundIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            startActivityForResult(Intent.createChooser(backgroundIntent, null), 0);
        } else {
            Toast.makeText(getActivity(), "Error - No gallery app(?)", Toast.LENGTH_SHORT).show();
        }
    }

    private PreferenceCategory notificationCategory;
    /**
     * Launch from Dialer Option.
     */
    private CheckBoxPreference dialLaunchPreference;

    private CheckBoxPreference hideLauncherIconPreference;
    /**
     * Show Changelog Option.
     */
    private Preference changelogPreference;

    /**
     * Show Credits Option.
     */
    private Preference creditsPreference;

    private PreferenceScreen screen;
    private Preference lockTypePreference;

    private PreferenceCategory passwordCategory;

    private PreferenceCategory patternCategory;

    private Preference recoveryCodePreference;

    private ListPreference backgroundPreference;
    private EditTextPreference patternSizePreference;
    private FirebaseAnalytics analytics;

    /**
     * Logs a settings_screen_view event whose value is this class name. It is called from
     * onCreateView, so each time the view is created one event is logged.
     */
    private void logSettingsScreenView() {
        Log.d(TAG, "logFirebaseAnalyticsForSettingsScreen: ");
        Bundle bundle = new Bundle();
        bundle.putString("settings_screen_view", TAG);
        analytics.logEvent("settings_screen_view", bundle);
    }

    /**
     * Must run after onCreate has looked up every preference field, because each field is
     * dereferenced here.
     */
    void initialize() {
        Log.d(TAG, "initialize: ");
        // Pre-select
        showLockTypeCategory();
        // Removed again in onDestroy; while it is registered, every change to the file triggers
        // onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        delayTimePreference.setOnPreferenceChangeListener(this);
        hideLauncherIconPreference.setOnPreferenceChangeListener(this);
        dialLaunchPreference.setOnPreferenceChangeListener(this);
        backgroundPreference.setOnPreferenceChangeListener(this);
        patternSizePreference.setOnPreferenceChangeListener(this);
        lockTypePreference.setOnPreferenceClickListener(this);
        changelogPreference.setOnPreferenceClickListener(this);
        creditsPreference.setOnPreferenceClickListener(this);
        // Below API 16 (Jelly Bean) the hide-notification-icon option is taken out of its
        // category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notificationCategory.removePreference(hideNotificationIconPreference);
        }
        String recoveryCode = preferencesHelper.getString(R.string.pref_key_recovery_code);
        // Only when a recovery code is stored does the summary show it; otherwise the summary from
        // the XML stays.
        if (recoveryCode != null) {
            recoveryCodePreference.setSummary(String.format(getString(R.string.pref_desc_recovery_code), recoveryCode));
        }
    }

    /**
     * onActivity result for background.
     *
     * @param requestCode
     * @param resultCode
     * @param resultContent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultContent) {
        Log.d(TAG, "onActivityResult: ");
        // 0 is the gallery request. The picked content URI is stored as the background value.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String path = resultContent.getData().toString();
            // This is the same key the background list writes, so the gallery option value stored
            // in onPreferenceChange is replaced here by the picked URI.
            preferencesHelper.put(R.string.pref_key_background, path).apply();
            Toast.makeText(getActivity(), R.string.background_changed, Toast.LENGTH_SHORT).show();
        }

        super.onActivityResult(requestCode, resultCode, resultContent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(bundle);
        preferencesHelper = new AppPreferences(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        PreferenceManager preferenceManager = getPreferenceManager();
        // Both must be set before addPreferencesFromResource, so that the inflated preferences
        // read and write the AppPreferences file in private mode.
        preferenceManager.setSharedPreferencesName(AppPreferences.PREFS_NAME);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.prefs);
        sharedPreferences = preferenceManager.getSharedPreferences();
        editor = preferenceManager.getSharedPreferences().edit();
        //set preference keys
        delayTimePreference = (EditTextPreference) findPreference(getString(R.string.pref_key_delay_time));
        delayStatusPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_delay_status));
        notificationCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_notification));
        hideNotificationIconPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_hide_notification_icon));
        dialLaunchPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_dial_launch));
        hideLauncherIconPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_hide_launcher_icon));
        changelogPreference = findPreference(getString(R.string.pref_key_changelog));
        creditsPreference = findPreference(getString(R.string.pref_key_credits));
        lockTypePreference = findPreference(getString(R.string.pref_key_lock_type));
        // The parent screen that showLockTypeCategory adds the password and pattern categories to
        // and removes them from.
        screen = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen));
        passwordCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_password));
        patternCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_pattern));
        recoveryCodePreference = findPreference(getString(R.string.pref_key_recovery_code));
        backgroundPreference = (ListPreference) findPreference(getString(R.string.pref_key_background));
        patternSizePreference = (EditTextPreference) findPreference(getString(R.string.pref_key_pattern_size));
        //initialise
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
        Log.d(TAG, "onCreateView: ");
        // The activity title is set each time the view is created.
        getActivity().setTitle(R.string.fragment_title_settings);
        logSettingsScreenView();
        return super.onCreateView(inflater, viewgroup, bundle);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG, "onPreferenceChange: Preference changed, Key => " + preference.getKey());
        String key = preference.getKey();
        String prefKeyDelayTime = getString(R.string.pref_key_delay_time);
        String prefKeyBackground = getString(R.string.pref_key_background);
        String prefKeyPatternSize = getString(R.string.pref_key_pattern_size);
        // Delay time: text that parses to a nonzero long turns the delay on; zero or text that
        // does not parse turns it off. For example "0" and "abc" are off, "7" is stored as typed,
        // and "007" is rewritten as "7".
        if (key.equals(prefKeyDelayTime)) {
            boolean delayOff = true;
            String delayText = (String) newValue;
            try {
                long delay = Long.parseLong(delayText);
                if (delay != 0L) {
                    delayOff = false;
                }
            } catch (NumberFormatException ex) {
                delayOff = true;
            }
            if (delayOff) {
                delayStatusPreference.setChecked(false);
                // Only staged on the editor; the commit below writes it. The typed text itself is
                // still accepted, because control then reaches the return true at the end.
                editor.putBoolean(getString(R.string.pref_key_delay_status), false);
            } else {
                // This parse cannot fail, since the first one succeeded. It strips leading zeros,
                // so "007" gives "7", which does not equal the text, and "7" gives "7", which
                // does.
                String normalisedDelay = String.valueOf(Long.parseLong(delayText));
                if (delayText.equals(normalisedDelay)) {
                    return true;
                }
                // setText stores the normalised value; false keeps the typed one out.
                delayTimePreference.setText(normalisedDelay);
                return false;
            }
            editor.commit();
        }
        else if (key.equals(prefKeyBackground)) {
            Log.d(TAG, "onPreferenceChange: newValue:" + newValue);
            preferencesHelper.put(R.string.pref_key_background, newValue).apply();
            // The list value is stored first. Only the gallery option opens the picker, and a
            // successful pick then replaces that value with the image URI.
            if (newValue.equals(getString(R.string.pref_val_bg_gallery)))
                pickBackgroundFromGallery();
        }
        else if (key.equals(prefKeyPatternSize)) {
            int patternSize;
            try {
                patternSize = Integer.parseInt((String) newValue);
            } catch (Exception ex) {
                // When the text does not parse (empty text, for example), the default size from
                // resources is used.
                patternSize = Integer.parseInt(getActivity().getString(R.string.pref_def_pattern_size));
            }
            // Starts lock creation with type 2, which showLockTypeCategory treats as pattern, and
            // the chosen size. Returning false leaves the stored size unchanged here.
            LockService.startLockCreationWithSize(getActivity(), 2, patternSize);
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every branch returns false, so the clicked preference's default click handling still
        // runs after any dialog is shown.
        String key = preference.getKey();
        Log.d(TAG, "onPreferenceClick: key: " + key);
        AlertDialog dialog;
        String prefKeyLockType = getString(R.string.pref_key_lock_type);
        String prefKeyChangelog = getString(R.string.pref_key_changelog);
        String prefKeyCredits = getString(R.string.pref_key_credits);
        String prefKeyPatternSize = getString(R.string.pref_key_pattern_size);
        if (key.equals(prefKeyChangelog)) {
            new ChangelogDialog(getActivity()).show(true);
        } else {
            if (key.equals(prefKeyCredits)) {
                dialog = createCreditsDialog(getActivity());
            } else {
                if (key.equals(prefKeyLockType)) {
                    dialog = createChangePasswordDialog(getActivity());
                } else {
                    if (key.equals(prefKeyPatternSize)) {
                        patternSizePreference.setText(sharedPreferences.getString(prefKeyPatternSize, null));
                    }
                    return false;
                }
            }
            // dialog was assigned in both branches that reach this point, credits and lock type.
            dialog.show();
        }
        return false;
    }

    @Override
    public boolean onPreferenceTreeClick() {
        return false;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged: Preference changed, Key => " + key);
        String prefKeyHideLauncherIcon = getString(R.string.pref_key_hide_launcher_icon);
        // Keeps the field pointing at the instance passed in by the callback.
        this.sharedPreferences = sharedPreferences;
        Log.v(TAG, "onSharedPreferenceChanged: SharedPreference changed on disk (key=" + key + ")");
        //noinspection ConstantConditions
        if (key.equals(prefKeyHideLauncherIcon)) {
            // Reads the checkbox, which already holds the value just stored, and passes it to
            // AppPreferences.setLauncherIconHidden.
            boolean isChecked = hideLauncherIconPreference.isChecked();
            AppPreferences.setLauncherIconHidden(getActivity(), isChecked);
        } else {
            if (key.equals(patternSizePreference.getKey())) {
                // onPreferenceChange refuses typed sizes, so this copies the stored size back into
                // the edit preference's text to keep it in step with the file.
                patternSizePreference.setText(sharedPreferences.getString(key, null));
            }
        }
        updatePreferenceStates();
        Log.d(TAG, "onSharedPreferenceChanged: restating service");
        // Runs after every key change, the delay and background keys included.
        AppLockService.restart(getActivity());
    }


    /**
     * With D for dialer launch and H for hide launcher icon: D off and H off disables the hide
     * option; D on and H off enables both; whenever H is on, the hide option stays enabled and
     * dialer launch is disabled. So the icon can only be hidden while dialer launch is on, and
     * dialer launch cannot be turned off while the icon is hidden.
     */
    private void updatePreferenceStates() {
        Log.d(TAG, "setupMessagesAndViews: ");
        /*
		 * START OF DIALER RELATED STUFF
		 */
        boolean dialLaunch = dialLaunchPreference.isChecked();
        boolean hideLauncher = hideLauncherIconPreference.isChecked();
        hideLauncherIconPreference.setEnabled(dialLaunch);
        dialLaunchPreference.setEnabled(!hideLauncher);
        if (hideLauncher)
            hideLauncherIconPreference.setEnabled(true);
        showLockTypeCategory();
    }

    /**
     * After this call only the category that matches the current lock type is on screen. It runs
     * from initialize and after every stored change.
     */
    private void showLockTypeCategory() {
        Log.d(TAG, "showCategory: ");
        // lock type 1 is password, anything else is pattern
        if (preferencesHelper.getCurrentLockType() == 1) {
            lockTypePreference.setSummary(R.string.pref_list_lock_type_password);
            screen.removePreference(patternCategory);
            screen.addPreference(passwordCategory);
        } else {
            lockTypePreference.setSummary(R.string.pref_list_lock_type_pattern);
            screen.removePreference(passwordCategory);
            screen.addPreference(patternCategory);
        }
    }

    private static AlertDialog createChangePasswordDialog(final Context context) {
        Log.d(TAG, "getChangePasswordDialog: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.old_main_choose_lock_type);
        builder.setItems(R.array.lock_type_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first item (index 0) gives lock type 1, password; any other item gives 2.
                int lockType = which == 0 ? 1 : 2;
                LockService.startLockCreation(context, lockType);
            }
        });
        return builder.create();
    }

    /**
     * Only a title and a message, with no buttons.
     */
    private static AlertDialog createCreditsDialog(Context context) {
        Log.d(TAG, "getCreditsDialog: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.pref_tit_cat_about_credits);
        builder.setMessage(R.string.pref_tit_cat_about_credits_details);
        return builder.create();
    }

}
