/*
 * Dialog that shows one button per payment method named in its arguments and forwards the chosen
 * method to the hosting activity. onCreateView reads maxCharge and the paymentMethods string
 * array, and dismisses itself if the arguments, the array or the activity are missing. Each
 * recognised method name maps to a label and a click listener. The listener calls the matching
 * PaymentMethodInteractionListener method on the activity and then dismisses the dialog. Unknown
 * names get no button.
 */
package it.garnotix.myapplication.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

public class PaymentMethodFragment extends DialogFragment {

    private static final String LOG_TAG = "PaymentMethodFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method, container, true);

        LinearLayout linearLayout = view.findViewById(R.id.fragment_payment_methods_main_layout);

        Bundle args = getArguments();

        // Each failure branch logs and dismisses but still returns the inflated view, which then
        // has no buttons.
        if (args == null) {
            Log.e(LOG_TAG, "Errore: args = null");
            dismiss();
        } else {
            // Defaults to 0 when absent, and only the PayPal button uses it.
            int maxCharge = args.getInt("maxCharge");
            String[] paymentMethods = args.getStringArray("paymentMethods");

            if (paymentMethods == null) {
                Log.e(LOG_TAG, "Errore: paymentMethods = null");
                dismiss();
            } else {
                // The activity serves as the context for the buttons, and each listener keeps it
                // to call back into it.
                AppCompatActivity activity = (AppCompatActivity) getActivity();

                if (activity == null) {
                    Log.e(LOG_TAG, "Errore: activity = null");
                    dismiss();
                } else {
                    // Buttons are added in array order, which sets their on-screen order; a
                    // repeated name produces a repeated button.
                    for (final String method : paymentMethods) {
                        addPaymentServiceButtonChoice(activity, linearLayout, maxCharge, method);
                    }
                }
            }
        }


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps one method name to its label and listener, then adds the button.
     */
    private void addPaymentServiceButtonChoice(AppCompatActivity activity, LinearLayout linearLayout, int maxCharge, String method) {
        String paymentMethodName = null;
        View.OnClickListener buttonListener = null;
        // Names match exactly and case-sensitively; a null entry throws a NullPointerException in
        // the string switch.
        switch (method) {
            case "PAYPAL":
                paymentMethodName = getString(R.string.paypal_payment_service);
                buttonListener = new PayPalButtonListener(activity, maxCharge);
                break;
            case "STRIPE":
                paymentMethodName = getString(R.string.stripe_payment_service);
                buttonListener = new StripeButtonListener(activity);
                break;
            case "SATISPAY":
                paymentMethodName = getString(R.string.satispay_payment_service);
                buttonListener = new SatispayButtonListener(activity);
                break;
            case "ZETA":
                paymentMethodName = getString(R.string.zeta_payment_service);
                buttonListener = new ZetaButtonListener(activity);
                break;
            case "BRAINTREE":
                paymentMethodName = getString(R.string.cards_payment_service);
                buttonListener = new BrainTreeButtonListener(activity);
                break;
        }

        // Only the recognised names set both values, so any other name is skipped without a log.
        if (paymentMethodName != null && buttonListener != null) {
            addPaymentServiceButton(activity, linearLayout, paymentMethodName, buttonListener);
        }
    }

    /**
     * Builds a button styled with button_style_choose_dialog, wires the given listener to it and
     * appends it to the layout.
     */
    private void addPaymentServiceButton(AppCompatActivity activity, LinearLayout linearLayout, String text, View.OnClickListener onClickListener) {
        final AppCompatButton button = new AppCompatButton(new ContextThemeWrapper(activity, R.style.button_style_choose_dialog), null, R.style.button_style_choose_dialog);
        button.setText(text);
        button.setOnClickListener(onClickListener);

        linearLayout.addView(button);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, not density-independent units.
        layoutParams.setMargins(8, 0, 8, 8);

        button.setLayoutParams(layoutParams);
        button.setElevation(4f);
    }

    /**
     * The hosting activity must implement this interface. Each listener casts the activity to it
     * at click time, so a host without it throws ClassCastException on the first tap.
     */
    public interface PaymentMethodInteractionListener {
        void launchSatispayActivity();

        void launchZetaActivity();

        void launchBrainTreeActivity();

        void safelyLaunchStripeActivity();

        void launchPayPalActivity(int maxCharge);
    }

    /**
     * The five listener classes differ only in which interface method they call; the PayPal one
     * also carries maxCharge.
     */
    private class SatispayButtonListener implements View.OnClickListener {

        private AppCompatActivity activity;

        SatispayButtonListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ((PaymentMethodInteractionListener) activity).launchSatispayActivity();
            // Dismisses after handing control to the activity, so the dialog closes whichever
            // method is chosen.
            dismiss();
        }
    }

    private class BrainTreeButtonListener implements View.OnClickListener {

        private AppCompatActivity activity;

        BrainTreeButtonListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ((PaymentMethodInteractionListener) activity).launchBrainTreeActivity();
            dismiss();
        }
    }

    private class PayPalButtonListener implements View.OnClickListener {

        private AppCompatActivity activity;
        private int maxCharge;

        PayPalButtonListener(AppCompatActivity activity, int maxCharge) {
            this.activity = activity;
            this.maxCharge = maxCharge;
        }

        @Override
        public void onClick(View view) {
            ((PaymentMethodInteractionListener) activity).launchPayPalActivity(maxCharge);
            // Passes the maxCharge value read from the arguments when the buttons were built.
            dismiss();
        }
    }

    private class StripeButtonListener implements View.OnClickListener {
        private AppCompatActivity activity;

        StripeButtonListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ((PaymentMethodInteractionListener) activity).safelyLaunchStripeActivity();
            dismiss();
        }
    }

    private class ZetaButtonListener implements View.OnClickListener {
        private AppCompatActivity activity;

        ZetaButtonListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            ((PaymentMethodInteractionListener) activity).launchZetaActivity();
            dismiss();
        }
    }
}
