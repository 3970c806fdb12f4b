/*
 * Supplies the wizard's page fragments: five different welcome slides for WELCOME and one slide
 * for each other type. getCount comes from WizardType, so the pager and the page-count rules
 * always agree.
 */
package it.garnotix.myapplication.wizard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private final WizardType wizardType;
    private final String merchantName;

    ScreenSlidePagerAdapter(FragmentManager fm, int behavior, WizardType wizardType, String merchantName) {
        super(fm, behavior);
        this.wizardType = wizardType;
        this.merchantName = merchantName;
    }

    @Override
    public Fragment getItem(int position) {
        switch (wizardType) {
            case WELCOME:
                // Any position from 4 up gives the fifth slide; with a count of 5 the pager only
                // asks for positions 0 to 4. Every inner case returns, so control never falls
                // through into the next outer case.
                switch (position) {
                    case 0:
                        return new WelcomeSlideFragment1();
                    case 1:
                        return new WelcomeSlideFragment2();
                    case 2:
                        return new WelcomeSlideFragment3();
                    case 3:
                        return new WelcomeSlideFragment4();
                    default:
                        return new WelcomeSlideFragment5();

                }
            case CREATE_WALLET:
                return new CreateWalletSlideFragment();
            case WALLET_CREATED:
            default:
                Fragment fragment = new WalletCreatedSlideFragment();
                // Arguments are attached only for a non-null merchant name; the fragment treats
                // missing arguments as no merchant.
                if (merchantName != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("merchantName", merchantName);
                    fragment.setArguments(bundle);
                }
                return fragment;
        }
    }

    @Override
    public int getCount() {
        return wizardType.getNumberOfPages();
    }
}
