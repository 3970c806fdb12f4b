/*
 * Base activity that owns its progress and alert dialogs so they close with it. It keeps one
 * progress dialog at a time and replaces it on each show. Each alert dialog is tracked in a list
 * from creation until its dismiss listener removes it. onDestroy dismisses both kinds before the
 * activity goes away, so no dialog stays attached to a finished activity. The show methods post
 * their dialog work with runOnUiThread, so they can be called from a background thread.
 */
package it.garnotix.myapplication.dialogs_util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class ActivityWithDialogs extends AppCompatActivity {
    /**
     * The current progress dialog. Each showProgressDialog call replaces it rather than reusing
     * it, and it stays referenced after hideProgressDialog.
     */
    private Dialog progressDialog = null;
    /**
     * Alert dialogs that have been created and not yet dismissed. Entries are added by the show
     * methods' lambdas and removed by the dismiss listener, both on the UI thread.
     */
    private final ArrayList<AlertDialog> alertDialogList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Dismissal runs before super.onDestroy so the dialogs close while the activity's window
        // still exists.
        dismissProgressDialog();
        dismissAllAlertDialogs();
        super.onDestroy();
    }

    /**
     * Removes a dialog from the list when it is dismissed, whether by a button or by code, so the
     * list does not keep closed dialogs.
     */
    private class OnAlertDialogDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dialog instanceof AlertDialog) {
                alertDialogList.remove(dialog);
            }
        }
    }

    private void dismissAllAlertDialogs() {
        for (AlertDialog alertDialog : this.alertDialogList) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any previous progress dialog is dismissed first, so at most one is on screen. A null message
     * leaves the layout's own message text.
     */
    protected void showProgressDialog(final String message) {
        runOnUiThread(() -> {
            dismissProgressDialog();

            progressDialog = new ProgressDialogPrimaryColor(ActivityWithDialogs.this, message);
            progressDialog.show();
        });
    }

    protected void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * Hides the dialog without dismissing it. The dialog stays referenced and is dismissed later
     * by the next show or by onDestroy. Unlike the show methods, this runs on the calling thread
     * rather than through runOnUiThread.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    /**
     * Single-button variant. It passes null for the other labels, which the full overload treats
     * as no button.
     */
    public void showAlertDialog(String message, String positiveButtonLabel, DialogInterface.OnClickListener positiveButtonClickListener ) {
        showAlertDialog(message, positiveButtonLabel, null, positiveButtonClickListener, null);
    }

    public void showAlertDialog(String message, String positiveButtonLabel, String negativeButtonLabel, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener) {
        showAlertDialog(message, positiveButtonLabel, negativeButtonLabel, null, positiveButtonClickListener, negativeButtonClickListener, null);
    }

    /**
     * Users can close this dialog only through its buttons, because cancelling by back key and by
     * outside touch are both turned off. The title is always the app name. The positive button is
     * always added; the neutral and negative buttons only get added with a non-empty label.
     */
    public  void showAlertDialog(String message, String positiveButtonLabel, String negativeButtonLabel, String neutralButtonLabel, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener) {
        try {
            runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();
                // Added to the list before show, so onDestroy can dismiss it even if it is still
                // open then.
                alertDialogList.add(alertDialog);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonLabel, positiveButtonClickListener);
                if(neutralButtonLabel != null && !neutralButtonLabel.isEmpty()) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonLabel, neutralButtonClickListener);
                }
                if (negativeButtonLabel != null && !negativeButtonLabel.isEmpty()) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonLabel, negativeButtonClickListener);
                }
                alertDialog.show();

                // Button colors are set after show because AlertDialog creates its buttons only
                // then. The label checks repeat those above, since getButton returns null for a
                // button that was never added.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(ActivityWithDialogs.this,R.color.primaryColor));
                if(neutralButtonLabel != null && !neutralButtonLabel.isEmpty()) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
                            ContextCompat.getColor(ActivityWithDialogs.this,R.color.primaryColor));
                }
                if (negativeButtonLabel != null && !negativeButtonLabel.isEmpty()) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                            ContextCompat.getColor(ActivityWithDialogs.this,R.color.primaryColor));
                }
            });
        }catch (WindowManager.BadTokenException e) {
            //Dialog can't be shown
        }
    }

    /**
     * Works like the plain alert, but titleText becomes the message, with a blank line above and
     * below it. Each entry of messages is rendered as HTML in its own text view with clickable
     * links. These views are stacked in a vertical layout that becomes the dialog's custom view.
     */
    public void showAlertDialogWithLinks(String[] messages, String titleText, String positiveButtonLabel, String negativeButtonLabel, String neutralButtonLabel, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener) {
        try {
            runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();
                alertDialogList.add(alertDialog);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage("\n" + titleText + "\n");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonLabel, positiveButtonClickListener);
                if (neutralButtonLabel != null && !neutralButtonLabel.isEmpty()) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonLabel, neutralButtonClickListener);
                }
                if (negativeButtonLabel != null && !negativeButtonLabel.isEmpty()) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonLabel, negativeButtonClickListener);
                }

                LinearLayout linearLayout = new LinearLayout(ActivityWithDialogs.this);
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
                linearLayout.setLayoutParams(linearLayoutParams);

                // Each pass sets the view twice. The last call wins, so the dialog ends up with
                // the layout holding every text view. An empty array leaves the dialog with no
                // custom view.
                for (String url : messages) {

                    TextView textView = new TextView(ActivityWithDialogs.this);
                    // Sets 50 pixels of left padding and 20 of top padding on each line. These are
                    // raw pixels, not dp.
                    textView.setPadding(50, 20, 0, 0 );
                    textView.setText(Util.fromHtml(url));
                    // LinkMovementMethod makes the links from the HTML respond to taps.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    alertDialog.setView(textView);
                    linearLayout.addView(textView);
                    alertDialog.setView(linearLayout);
                }
                alertDialog.show();

                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(ActivityWithDialogs.this,R.color.primaryColor));
                if (neutralButtonLabel != null && !neutralButtonLabel.isEmpty()) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
                            ContextCompat.getColor(ActivityWithDialogs.this,R.color.primaryColor));
                }
                if (negativeButtonLabel != null && !negativeButtonLabel.isEmpty()) {
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                            ContextCompat.getColor(ActivityWithDialogs.this,R.color.primaryColor));
                }
            });
        }catch (WindowManager.BadTokenException e) {
            //Dialog can't be shown
        }
    }

}
