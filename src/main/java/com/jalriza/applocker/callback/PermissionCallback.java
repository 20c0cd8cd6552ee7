package com.jalriza.applocker.callback;

/**
 * Reports the outcome of one permission page to the activity that walks through them.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    /** The user came back from a settings screen without granting. */
    void onPermissionDenied();

    /** The user refused a runtime permission request. */
    void onPermissionRevoked();
}
