/*
 * Stand-in for the ad network's banner: no ad network is reached here, so load() shows a plain
 * placeholder with the banner's title in its container.
 */
package com.jalriza.applocker.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdBanner {

    private final Activity activity;
    private final FrameLayout container;
    private final String title;

    public AdBanner(Activity activity, FrameLayout container, String title) {
        this.activity = activity;
        this.container = container;
        this.title = title;
    }

    public void load() {
        TextView placeholder = new TextView(activity);
        placeholder.setText(title);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(0, 24, 0, 24);
        placeholder.setBackgroundColor(0xFFFFF59D);
        placeholder.setTextColor(0xFF000000);
        container.addView(placeholder);
    }

    public void destroy() {
        container.removeAllViews();
    }
}
