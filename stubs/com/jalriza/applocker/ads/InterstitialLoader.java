/*
 * Stand-in for the ad network's interstitial loader: no ad network is reached here, so load()
 * only logs the request.
 */
package com.jalriza.applocker.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialLoader {

    private final Activity activity;

    public InterstitialLoader(Activity activity, InterstitialCallback callback) {
        this.activity = activity;
    }

    public void load() {
        Log.i("InterstitialLoader", "load: no ad network, nothing shown over " + activity.getLocalClassName());
    }
}
