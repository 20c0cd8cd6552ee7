/*
 * Shows a transparent activity that begins loading an interstitial ad as soon as it is created,
 * and finishes itself the second time it resumes.
 */
package com.jalriza.applocker.locker.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jalriza.applocker.R;
import com.jalriza.applocker.ads.InterstitialCallback;
import com.jalriza.applocker.ads.InterstitialLoader;

public class LaunchInterstitialActivity extends Activity {


    /**
     * Stays false until the first onResume sets it, so only a later resume closes the activity.
     */
    boolean resumedOnce;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_Transparent);

        View transparentView = new View(this);
        // An empty View fills the content area without drawing anything.
        setContentView(transparentView);


        InterstitialCallback interstitialCallback = new InterstitialCallback();
        InterstitialLoader interstitialLoader = new InterstitialLoader(this, interstitialCallback);
        interstitialLoader.load();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows the launch; any later resume means the user came back, so close.
        if (!resumedOnce) {
            resumedOnce = true;
        } else {
            this.finish();
        }

    }
}
