package com.jalriza.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalriza.applocker.locker.lock.LockService;
import com.jalriza.applocker.locker.ui.MainActivity;
import com.jalriza.applocker.locker.util.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Shared steps of the tests: the system screens, the lock overlay and the self lock. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the unlocks of earlier tests (LockService keeps them in a static map). */
    public static void forgetUnlocks() throws Exception {
        Field field = LockService.class.getDeclaredField("unlockTimes");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    public static void grantAllPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Stores a lock of the given type and a recovery code, as lock creation and MainActivity do. */
    public static void storeLock(int type, String secret) {
        AppPreferences preferences = new AppPreferences(app());
        preferences.put(R.string.pref_key_lock_type, type).commit();
        preferences.putString(type == 1 ? R.string.pref_key_password : R.string.pref_key_pattern, secret).commit();
        preferences.putString(R.string.pref_key_recovery_code, "12345678").commit();
    }

    /** Runs the service start that the app asked for last, as the system would. */
    public static <T extends android.app.Service> T runStartedService(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        if (intent == null) {
            return null;
        }
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    public static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The lock overlay on top, or null. */
    public static View overlay() {
        for (View view : windows()) {
            if (view.findViewById(R.id.lock_status) != null) {
                return view;
            }
        }
        return null;
    }

    public static void enterPassword(String password) {
        ((EditText) overlay().findViewById(R.id.lock_password)).setText(password);
        overlay().findViewById(R.id.lock_ok).performClick();
        idle();
    }

    /** MainActivity past its self lock (password "1234"). */
    public static MainActivity authorizedMainActivity() throws Exception {
        forgetUnlocks();
        grantAllPermissions();
        storeLock(1, "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedService(LockService.class);
        enterPassword("1234");
        return activity;
    }
}
