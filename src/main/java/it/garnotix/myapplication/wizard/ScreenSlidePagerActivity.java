/*
 * Hosts a paged onboarding wizard whose pages and closing behaviour depend on the WizardType in
 * the launching intent. onCreate wires the adapter, the dot indicator and two buttons. The
 * page-change listener swaps the next button for the finish button on the last page. The finish
 * button records in "myPreferences" that this wizard type has been shown, then closes the screen.
 * For WELCOME an optional intro overlay is set up in onCreate and revealed step by step in
 * onStart.
 */
package it.garnotix.myapplication.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.garnotix.myapplication.R;

public class ScreenSlidePagerActivity extends AppCompatActivity {

    private WizardType wizardType;
    private ViewPager mPager;
    private AppCompatImageButton scrollPageButton;
    private AppCompatImageButton finishButton;
    private ConstraintLayout contentLayout;
    private ConstraintLayout slideZero;
    private AppCompatImageView machineLogo;
    private AppCompatImageView selfBlueLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        // The intent must carry extras containing "WIZARD_TYPE"; without extras getExtras()
        // returns null and this line throws. "merchantName" is optional and is null when absent.
        wizardType = (WizardType) this.getIntent().getExtras().getSerializable("WIZARD_TYPE");
        String merchantName = this.getIntent().getExtras().getString("merchantName");

        mPager = findViewById(R.id.pager);
        scrollPageButton = findViewById(R.id.next_slide_button);
        finishButton = findViewById(R.id.finishButton);
        contentLayout = findViewById(R.id.activity_screen_slide_contents);
        slideZero = findViewById(R.id.activity_screen_slide_0);
        machineLogo = findViewById(R.id.tutorial_slide_0_machine_logo);
        selfBlueLogo = findViewById(R.id.tutorial_slide_0_selfblue_logo);

        // With this behaviour only the visible page's fragment is moved to the resumed state.
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, wizardType, merchantName);
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(new WizardPageChangeListener());

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // One dot is built per adapter page, and the dots follow both swipes and button scrolls.
        tabLayout.setupWithViewPager(mPager, true);

        scrollPageButton.setOnClickListener(new ScrollPageButtonListener());
        finishButton.setOnClickListener(new FinishAndSaveDataListener());

        // Single-page wizards show the finish button from the start. onPageSelected is not called
        // for the first page, so the listener would never reveal it.
        switch (wizardType) {
            case WELCOME:
                // If the first animation is activated
                if (this.getResources().getBoolean(R.bool.show_wizard_animation)) {
                    // The content is hidden behind slide zero and both logos start invisible, so
                    // onStart can reveal them in order.
                    contentLayout.setVisibility(View.INVISIBLE);
                    slideZero.setVisibility(View.VISIBLE);
                    machineLogo.setVisibility(View.INVISIBLE);
                    selfBlueLogo.setVisibility(View.INVISIBLE);
                }
                break;
            case CREATE_WALLET:
            case WALLET_CREATED:
                tabLayout.setVisibility(View.INVISIBLE);
                scrollPageButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Uses the same condition as the setup in onCreate, so the timed steps run only when the
        // overlay was prepared. The machine logo appears 1000 ms after start and the second logo
        // at 2000 ms. At 4000 ms the overlay is removed and the content shown.
        if (wizardType.equals(WizardType.WELCOME) && this.getResources().getBoolean(R.bool.show_wizard_animation)) {
            Handler handler = new Handler();
            handler.postDelayed(() -> machineLogo.setVisibility(View.VISIBLE), 1000);
            handler.postDelayed(() -> selfBlueLogo.setVisibility(View.VISIBLE), 2000);
            handler.postDelayed(() -> {
                slideZero.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }, 4000);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one page left instead of leaving. Since super is not called, the back key
        // never closes the wizard; only the finish button does.
        mPager.arrowScroll(View.FOCUS_LEFT);
    }

    private class ScrollPageButtonListener implements View.OnClickListener {

        public void onClick(View v) {
            mPager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    private class WizardPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Example: WELCOME has 5 pages, so position 4 shows the finish button and positions 0
            // to 3 show the next button.
            if (position == wizardType.getNumberOfPages() - 1) {
                scrollPageButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
            } else {
                scrollPageButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
            }
        }
    }

    private class FinishAndSaveDataListener implements View.OnClickListener {

        public void onClick(View v) {
            // Cleared so that repeated taps cannot write the preference again or call finish
            // twice.
            finishButton.setOnClickListener(null);

            SharedPreferences sharedPreferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

            switch (wizardType) {
                case WELCOME:
                    SharedPreferences.Editor editorWizard = sharedPreferences.edit();
                    editorWizard.putBoolean("WIZARD_WAS_SHOWN", true);
                    editorWizard.apply();
                    break;
                case CREATE_WALLET:
                    SharedPreferences.Editor editorCreateWallet = sharedPreferences.edit();
                    editorCreateWallet.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", true);
                    editorCreateWallet.apply();
                    break;
                case WALLET_CREATED:
                    SharedPreferences.Editor editorWalletCreated = sharedPreferences.edit();
                    // Stores the value of the "HAS_LOYALTY_CARD" extra, which reads as false when
                    // the key is absent.
                    editorWalletCreated.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD", getIntent().getExtras().getBoolean("HAS_LOYALTY_CARD"));
                    editorWalletCreated.apply();
                    break;
            }

            finishButton.setOnClickListener(null);
            finish();
        }
    }
}
