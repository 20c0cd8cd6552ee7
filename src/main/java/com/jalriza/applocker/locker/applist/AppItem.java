package com.jalriza.applocker.locker.applist;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the list and whether it is locked.
 */
public class AppItem {
    public final String packageName;
    public final String appName;
    public final Drawable icon;
    public boolean locked;
    private final boolean lockable;

    AppItem(String packageName, String appName, Drawable icon, boolean locked, boolean lockable) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.locked = locked;
        this.lockable = lockable;
    }

    /**
     * False for this app itself, which the self lock guards.
     */
    public boolean isLockable() {
        return lockable;
    }
}
