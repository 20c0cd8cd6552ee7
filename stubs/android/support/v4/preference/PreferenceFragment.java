/*
 * Small working replacement for the support-v4 PreferenceFragment library, which no registry
 * here serves: a support Fragment that shows a PreferenceScreen, inflated from XML through
 * android.preference.PreferenceManager, in a ListView. Clicks open each preference's own dialog
 * (or toggle it); activity results and destroy are handed to the manager. The manager members
 * it needs are package-private in the framework, so they are reached by reflection.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        PreferenceManager.OnPreferenceTreeClickListener listener =
                (screen, preference) -> onPreferenceTreeClick();
        callManager("setOnPreferenceTreeClickListener",
                new Class<?>[]{PreferenceManager.OnPreferenceTreeClickListener.class}, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        if (preferenceScreen != null) {
            preferenceScreen.bind(list);
        }
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callManager("dispatchActivityResult",
                new Class<?>[]{int.class, int.class, android.content.Intent.class},
                requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId,
                preferenceScreen);
        callManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    /** Called for every click on a preference; true consumes it. */
    public boolean onPreferenceTreeClick() {
        return false;
    }

    private void callManager(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(preferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
