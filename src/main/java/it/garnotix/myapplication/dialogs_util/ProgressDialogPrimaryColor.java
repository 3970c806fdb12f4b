/*
 * A progress dialog drawn from a custom layout instead of the window's own title bar. The title
 * and message are stored at construction and applied in onCreate. The title, which the
 * package-visible constructor fills with the app name, is shown only when non-empty. The message
 * replaces the layout's text only when non-empty.
 */
package it.garnotix.myapplication.dialogs_util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.myapplication.R;

@SuppressWarnings("ALL")
public class ProgressDialogPrimaryColor extends Dialog {
    private String title;
    private String message;

    ProgressDialogPrimaryColor(AppCompatActivity appCompatActivity, String message) {
        this(appCompatActivity, appCompatActivity.getString(R.string.app_name), message);
    }

    private ProgressDialogPrimaryColor(AppCompatActivity appCompatActivity, String title, String message) {
        super(appCompatActivity);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the window rejects feature requests once
        // content is set. The layout's own title view takes the place of the system one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.primary_color_progress_dialog);

        Window window = getWindow();
        if (window != null) {
            AppCompatTextView titleAppCompatTextView = window.findViewById(R.id.custom_dialog_title_text);
            AppCompatTextView messageAppCompatTextView = window.findViewById(R.id.custom_dialog_message_text);

            if (titleAppCompatTextView != null) {
                if (this.title != null && !this.title.isEmpty()) {
                    titleAppCompatTextView.setVisibility(View.VISIBLE);
                    titleAppCompatTextView.setText(this.title);
                } else {
                    titleAppCompatTextView.setVisibility(View.GONE);
                }
            }

            if (messageAppCompatTextView != null) {
                if (this.message != null && !this.message.isEmpty()) {
                    messageAppCompatTextView.setText(this.message);
                }
            }
        }

        // Set last, so the back key and outside touches never close the dialog. It ends only when
        // code calls dismiss, hide or cancel.
        setCancelable(false);
    }
}
