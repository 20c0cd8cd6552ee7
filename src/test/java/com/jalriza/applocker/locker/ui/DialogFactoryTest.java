/*
 * Checks the share dialog: its prefilled text contains the app's package name, and pressing the
 * positive button starts a chooser whose wrapped intent carries the text as the user edited it.
 */
package com.jalriza.applocker.locker.ui;

import static com.jalriza.applocker.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.jalriza.applocker.R;
import com.jalriza.applocker.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {

    @Test
    public void shareDialogSharesTheEditedTextThroughAChooser() {
        // Only create() is run on the activity, which is enough to host the dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        AlertDialog dialog = DialogFactory.createShareDialog(activity, true);
        dialog.show();
        EditText text = (EditText) dialog.findViewById(R.id.share_dialog_et_content);
        assertTrue(text.getText().toString().contains(app().getPackageName()));
        text.setText("Try it");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work the button posted run before the started activity is read.
        TestSupport.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; the edited text must arrive
        // there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try it", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
