/*
 * Creates a progress dialog with a cancel listener and posts its show to the main looper. Callers
 * on any thread therefore get the dialog back at once, before it is on screen. The dialog makes
 * itself non-cancelable in onCreate, so the listener fires only when code calls cancel().
 */
package it.garnotix.myapplication.dialogs_util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

@SuppressWarnings("ALL")
public class Dialogs {

    public static ProgressDialogPrimaryColor showProgressCancelableFalse(final String message, final AppCompatActivity appCompatActivity, final DialogInterface.OnCancelListener dismissListener) {
        final ProgressDialogPrimaryColor progressDialog = new ProgressDialogPrimaryColor(appCompatActivity, message);
        progressDialog.setOnCancelListener(dismissListener);
        new Handler(Looper.getMainLooper()).post(progressDialog::show);

        return progressDialog;
    }
}
