/*
 * Starts MainActivity under Robolectric and follows one redirect: if it started another activity,
 * such as the permission screen, that activity is built from the same intent and treated as the
 * screen in front. After the main looper is drained, the visible texts are printed depth first and
 * the decor view is drawn into a PNG.
 */
package com.jalriza.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriza.applocker.locker.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts MainActivity as the launcher
 * would, prints the texts of the screen in front and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first started activity is followed; an activity that it starts in turn is not.
        Intent started = shadowOf(front).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            front = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                    started).setup().get();
        }
        // Runs the posted layout and other queued work so the texts and the drawing reflect the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = front.getWindow().getDecorView();
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        printTexts(root);
        // NATIVE graphics mode gives real pixels, and the size comes from the qualifiers: 360 by
        // 640 dp at xhdpi, a factor of 2, gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or off-screen view is skipped together with all of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // An empty TextView prints nothing, but its children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
