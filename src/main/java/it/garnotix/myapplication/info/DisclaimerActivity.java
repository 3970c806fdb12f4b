/*
 * Fills the info screen's text from string resources and build constants, and closes it with its
 * button.
 */
package it.garnotix.myapplication.info;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.myapplication.BuildConfig;
import it.garnotix.myapplication.R;

/**
 * The sidebar's "info" screen: app version, release date and a short note.
 */
public class DisclaimerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        AppCompatTextView appNameTextView = findViewById(R.id.activity_disclaimer_app_name);
        AppCompatTextView versionTextView = findViewById(R.id.activity_disclaimer_version);
        AppCompatTextView releaseDateTextView = findViewById(R.id.activity_disclaimer_release_date);
        appNameTextView.setText(R.string.app_name);
        // The format string gets the version name first and the version code second, so its
        // placeholders must stay in that order.
        versionTextView.setText(getString(R.string.disclaimer_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        releaseDateTextView.setText(getString(R.string.disclaimer_release_date, BuildConfig.RELEASE_DATE));
        // finish returns to whichever activity opened this screen.
        findViewById(R.id.activity_disclaimer_close_button).setOnClickListener(v -> finish());
    }
}
