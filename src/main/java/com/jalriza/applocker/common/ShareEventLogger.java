/*
 * Sends one Firebase Analytics "share" event for each instance created, with this app's package
 * name under the share_source parameter; the class has no other member to call.
 */
package com.jalriza.applocker.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs one share event when constructed.
 */
public class ShareEventLogger {

    /**
     * The event is logged inside the constructor, so each new ShareEventLogger(context) counts as
     * one more share.
     */
    public ShareEventLogger(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("share_source", context.getPackageName());
        FirebaseAnalytics.getInstance(context).logEvent("share", bundle);
    }
}
