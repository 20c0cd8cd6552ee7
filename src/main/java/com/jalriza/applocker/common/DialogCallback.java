package com.jalriza.applocker.common;

import android.app.AlertDialog;

/**
 * A container that shows the dialogs handed to it.
 */
public interface DialogCallback {
    void addDialog(AlertDialog dialog);
}
