/*
 * Builds the app's alert dialogs as static helpers: choosing a lock type, sharing a promotion text
 * and showing a one-time recovery code. Each method creates its dialog without showing it. The
 * exception is addEmptyPasswordDialog, which hands the lock-type dialog to a DialogCallback when
 * all permissions are held and no password is stored. The share and recovery dialogs choose a
 * dialog theme by API level and send their text through the system chooser with ACTION_SEND.
 */
package com.jalriza.applocker.locker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalriza.applocker.R;
import com.jalriza.applocker.common.DialogCallback;
import com.jalriza.applocker.common.ShareEventLogger;
import com.jalriza.applocker.locker.lock.LockService;
import com.jalriza.applocker.locker.util.AppPreferences;
import com.jalriza.applocker.locker.util.PermissionUtils;

import java.util.Locale;

class DialogFactory {

    public static final String TAG = DialogFactory.class.getSimpleName();

    /**
     * Lists the lock type names; picking one starts lock creation in LockService with the mapped
     * type.
     */
    public static AlertDialog createChangePasswordDialog(final Context context) {
        Log.d(TAG, "getChangePasswordDialog: ");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.old_main_choose_lock_type);
        builder.setItems(R.array.lock_type_names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Log.d(TAG, "getChangePasswordDialog.onClick: ");
                        // The first entry maps to type 1 and every other entry to type 2, e.g.
                        // which 0 gives 1 and which 1 gives 2.
                        int type = (which == 0 ? 1 : 2);
                        LockService.startLockCreation(context, type);
                    }
                });

        return builder.create();
    }

    /**
     * Fills an editable field with the promotion text plus a store line built from the package
     * name, and OK sends whatever is in the field at that moment. The dialog cannot be cancelled,
     * so it closes only through one of its buttons.
     */
    public static AlertDialog createShareDialog(final Context context,
                                                boolean addNeverButton) {
        Log.d(TAG, "getShareEditDialog: ");

        // dialog defs
        AlertDialog.Builder builder = null;
        // The app name is formatted into the promotion string using the default locale, and the
        // store line is then appended on a new line.
        String sharetxt = String.format(Locale.getDefault(),
                context.getString(R.string.share_promo_text),
                context.getString(R.string.application_name)
        ) + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();

        // Material dialog themes exist only from Lollipop on, so older devices get the plain
        // dialog theme.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        else
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_Alert));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogview = inflater.inflate(R.layout.share_dialog, null);
        // add the view
        builder.setView(dialogview);
        // fill dialog other details
        final EditText editText = dialogview.findViewById(R.id.share_dialog_et_content);
        editText.setText(sharetxt);
        builder.setCancelable(false);
        builder.setTitle(R.string.lib_share_dlg_tit);
        builder.setMessage(R.string.lib_share_dlg_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The text is read when OK is pressed, so the user's edits are included.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
                Intent chooser = Intent.createChooser(sharingIntent, context.getString(R.string.lib_share_dlg_tit));

                new ShareEventLogger(context);
                context.startActivity(chooser);
            }
        });

        // setup button for later and never
        builder.setNeutralButton(R.string.share_dlg_later, null);
        // The "never" button is added only when addNeverButton is true.
        if (addNeverButton)
            builder.setNegativeButton(R.string.share_dlg_never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        return builder.create();
    }

    /**
     * Returns true after queuing the lock-type dialog only when all permissions are granted and
     * the stored password is empty. In every other case it returns false and adds nothing, so the
     * caller can tell whether the user is being sent to set a password.
     */
    public static boolean addEmptyPasswordDialog(Context context, DialogCallback container) {
        Log.d(TAG, "addEmptyPasswordDialog: ");

        // lock type setting error
        if (PermissionUtils.checkAllPermissions(context)) {
            AppPreferences appPreferences = new AppPreferences(context);
            if (appPreferences.isPasswordEmpty()) {
                AlertDialog dialog = createChangePasswordDialog(context);
                // add dialog to the container and return true
                container.addDialog(dialog);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when a recovery code is already stored, so this dialog appears only once.
     * Otherwise a new code is generated and saved before the dialog is built, and it stays stored
     * whether or not the dialog is ever shown.
     */
    public static AlertDialog createRecoveryCodeDialog(final Context context) {
        Log.d(TAG, "getRecoveryCodeDialog: ");
        AlertDialog.Builder builder = null;

        // finding previous code, in this case return null
        AppPreferences appPreferences = new AppPreferences(context);
        if (appPreferences.getString(R.string.pref_key_recovery_code) != null)
            return null;

        // getting new code
        final String recoveryCode = AppPreferences.generateRecoveryCode(context);
        appPreferences.putString(R.string.pref_key_recovery_code, recoveryCode).apply();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));
        else
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Material_Dialog_Alert));

        builder.setCancelable(false);

        // setup button
        builder.setNeutralButton(R.string.recovery_code_send_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // now sending the new code to the user
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                        context.getString(R.string.recovery_intent_message),
                        context.getString(R.string.application_name),
                        recoveryCode));

                context.startActivity(Intent.createChooser(sharingIntent,
                        context.getString(R.string.recovery_intent_tit)));
            }
        });


        // OK has no listener and only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setTitle(R.string.recovery_tit);
        // The same code is also shown in the dialog message, so the user can copy it down without
        // sending it.
        builder.setMessage(String.format(context.getString(R.string.recovery_dlgmsg), recoveryCode));

        return builder.create();
    }
}
