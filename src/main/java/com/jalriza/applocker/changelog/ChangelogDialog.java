/*
 * Builds a fresh alert dialog on every show call, with the changelog title and text and an OK
 * button that only dismisses it; cancelable decides whether the dialog can also be dismissed
 * without pressing OK.
 */
package com.jalriza.applocker.changelog;

import android.app.Activity;
import android.app.AlertDialog;

import com.jalriza.applocker.R;

/**
 * Shows the changes of this version.
 */
public class ChangelogDialog {

    private final Activity activity;

    public ChangelogDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(boolean cancelable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
