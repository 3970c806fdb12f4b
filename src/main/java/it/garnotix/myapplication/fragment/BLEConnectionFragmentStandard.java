/*
 * Shows an active Bluetooth vending connection: credit, merchant, device name, a free-drinks badge
 * and a countdown that asks for a disconnect when it reaches zero. onCreate reads the arguments
 * and onCreateView binds and fills the views. onStart then starts a once-per-second
 * ConnectionTimeChecker on statusHandler, which onStop removes. The hosting activity must
 * implement ConnectionFragmentListener; disconnectClicked is sent from the disconnect button, from
 * the countdown reaching zero, or when required arguments are missing. The disconnect button is
 * enabled five seconds after each onStart.
 */
package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;

public class BLEConnectionFragmentStandard extends BLEConnectionFragment {
    private static final String LOG_TAG = "BLEFragmentStandard";
    /**
     * A single instance, so stopStatusRepeatingTask removes exactly the runnable that the checker
     * reposts.
     */
    private final Runnable connectionTimeChecker = new ConnectionTimeChecker();
    private final ToastManager toastManager = new ToastManager();
    private AppCompatTextView txtCredit;
    private AppCompatTextView txtMerchant;
    private AppCompatTextView txtCounterRemains;
    private AppCompatTextView freeDrinksBadge;
    private ProgressBar progressBar;
    private AppCompatTextView freeDrinksTextView;
    private AppCompatTextView freeDrinksTypeTextView;
    private ConstraintLayout statusBar;
    private Handler statusHandler;
    /**
     * Seconds left in the countdown. It is reset to getMaxConnectionTime() in onCreate, in
     * startConnectionTimer and through resetRemainingTime.
     */
    private int remainingTime;
    private ConnectionFragmentListener listener;
    private String currency;
    private String merchantName;
    private String deviceName;
    private String pairedAccessPacket;
    private int availablePromotionType;
    private int balance;
    private int decimalPlaces;
    private long merchantId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments set as BLEConnectionFragmentBuilder.build does; without them
        // getArguments() returns null and the reads below throw.
        Bundle bundle = getArguments();
        balance = bundle.getInt("balance");
        decimalPlaces = bundle.getInt("decimalPlaces");
        currency = bundle.getString("currency");
        merchantName = bundle.getString("merchantName");
        merchantId = bundle.getLong("merchantId");
        deviceName = bundle.getString("DEVICE_NAME");

        availablePromotionType = bundle.getInt("AVAILABLE_PROMOTION_TYPE");
        pairedAccessPacket = bundle.getString("PAIRED_ACCESS_PACKET");

        // getMaxConnectionTime uses getResources(), which needs the fragment attached; onAttach
        // runs before onCreate in the fragment lifecycle.
        resetRemainingTime();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Every disconnect path goes through the listener, so a host that does not implement it
        // fails immediately with a RuntimeException.
        if (context instanceof ConnectionFragmentListener) {
            listener = (ConnectionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ConnectionFragmentListener");
        }

        // The no-argument Handler binds to the calling thread's looper, so the countdown and
        // button tasks run on that thread.
        statusHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_ble_connection, container, false);

        txtCredit = fragmentView.findViewById(R.id.txtCredit);
        txtMerchant = fragmentView.findViewById(R.id.txtMerchant);
        txtCounterRemains = fragmentView.findViewById(R.id.txtCounterRemains);
        progressBar = fragmentView.findViewById(R.id.progress_1);
        statusBar = fragmentView.findViewById(R.id.connection_fragment_status_bar);
        freeDrinksTextView = fragmentView.findViewById(R.id.freeDrinksTextView);
        freeDrinksBadge = fragmentView.findViewById(R.id.connection_fragment_free_drinks_badge);
        freeDrinksTypeTextView = fragmentView.findViewById(R.id.freeDrinksTypeTextView);

        // Parsed to check the paired packet and to read the promotion item in the switch below; a
        // null result counts as missing data.
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(pairedAccessPacket).build();

        //se mi mandano valori nulli sono fottuto
        if (deviceName == null)
            deviceName = "No Name";
        else
            deviceName = deviceName.trim();

        // Missing data only asks the host to disconnect; the rest of the view setup still runs.
        if (currency == null || merchantName == null || accessPacketParser == null) {
            Log.e(LOG_TAG, "Controlli a null falliti: currency = " + currency + ", merchantName = " + merchantName + ", pairedAccessPacket = " + pairedAccessPacket);
            listener.disconnectClicked();
        }


        statusBar.setVisibility(View.VISIBLE);
        // Uses remainingTime, which onCreate already set to the full connection time, so the bar
        // starts full.
        initProgressBar();
        initCreditTextWithDefaultScaleFactor(balance, merchantName);

        //name
        AppCompatTextView deviceNameTextView = fragmentView.findViewById(R.id.vending_machine_name);
        deviceNameTextView.setText(deviceName);

        //freedrinks buttons listener
        fragmentView.findViewById(R.id.connection_fragment_free_drinks_slot).setOnClickListener(new FreeDrinksButtonClickListener());

        // free drink badge
        updateFreeDrinksBadge(pairedAccessPacket);

        // free drinks type
        switch (availablePromotionType) {
            // Types 1, 2 and 5 show the generic text. Types 3 and 6 insert the promotion item as a
            // selection, and types 4 and 7 format it as a price. Type 0 and any other value leave
            // the text as the layout defines it.
            case 0:
                break;
            case 1:
            case 2:
            case 5:
                freeDrinksTypeTextView.setText(getString(R.string.free_drinks_all));
                break;
            case 3:
            case 6:
                freeDrinksTypeTextView.setText(getString(R.string.free_drinks_selection, accessPacketParser.getPromotionItem()));
                break;
            case 4:
            case 7:
                // Formats the promotion item the same way the balance is formatted, with
                // decimalPlaces and currency.
                String priceString = Util.formatToStringAmount(accessPacketParser.getPromotionItem(), decimalPlaces, currency);
                freeDrinksTypeTextView.setText(getString(R.string.free_drinks_with_price, priceString));
                break;
            default:
                break;
        }

        AppCompatButton button = fragmentView.findViewById(R.id.btnDisconnect);
        // Stays disabled until the delayed task posted in startConnectionTimer enables it.
        button.setEnabled(false);
        button.setOnClickListener(v -> {
            // Clearing the listener first means later taps do not call disconnectClicked again.
            button.setOnClickListener(null);
            if (statusBar != null) {
                statusBar.setVisibility(View.INVISIBLE);
            }

            listener.disconnectClicked();
        });

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the countdown from full on every start, including a return from the background.
        startConnectionTimer();
    }

    @Override
    public void onStop() {
        // Removes only the repeating checker; the delayed button-enable task posted in
        // startConnectionTimer stays queued.
        stopStatusRepeatingTask();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // With statusHandler null, a ConnectionTimeChecker that is still queued runs once more
        // without rescheduling itself.
        statusHandler = null;
        listener = null;
        super.onDetach();
    }

    @Override
    public void unlockUserInterfaceAndResetAll() {

    }

    @Override
    public void setCreditWithFixedDefaultScaleFactor(int balance) {
        // Stores the new balance and redraws the credit text with the decimalPlaces and currency
        // read from the arguments.
        this.balance = balance;
        String formattedAmount = Util.formatToStringAmount(balance, decimalPlaces, currency);

        Util.shrinkCurrencySymbolAndSetInTextView(txtCredit, formattedAmount);
    }

    @Override
    public void resetRemainingTime() {
        // Resets only the counter; the progress bar and countdown text pick up the new value on
        // the next checker tick.
        remainingTime = getMaxConnectionTime();
    }

    @Override
    public void updateFreeDrinksBadge(String accessPacket) {
        AccessPacketParser parser = new AccessPacketParserBuilder(accessPacket).build();

        // Hidden when the packet does not parse or the promotion type is 0. Otherwise the badge
        // shows the parsed promotion counter.
        if (parser == null || availablePromotionType == 0) {
            freeDrinksTextView.setVisibility(View.INVISIBLE);
            freeDrinksTypeTextView.setVisibility(View.INVISIBLE);
            freeDrinksBadge.setVisibility(View.INVISIBLE);
        } else {
            freeDrinksTextView.setVisibility(View.VISIBLE);
            freeDrinksTypeTextView.setVisibility(View.VISIBLE);
            freeDrinksBadge.setVisibility(View.VISIBLE);
            freeDrinksBadge.setText(String.valueOf(parser.getPromotionCounter()));
        }
    }

    @Override
    public Drawable getUnclickedColorDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.background_secondary_color);
    }

    @Override
    public Drawable getClickedColorDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.background_primary_color);
    }

    @Override
    public boolean backButtonIsLocked() {
        // This implementation always reports the back button as locked.
        return true;
    }

    @Override
    public int getUnresolvedColor() {
        // Returns a colour resource id, not a resolved colour value, so callers must resolve it
        // against a context.
        return R.color.primaryColor;
    }

    private int getMaxConnectionTime() {
        final int maxConnectionTime;

        // Merchant id 173 gets its own connection time resource; every other merchant uses the
        // default one.
        if (merchantId == 173L) {
            maxConnectionTime = getResources().getInteger(R.integer.ble_connection_time_aqvagold);
        } else {
            maxConnectionTime = getResources().getInteger(R.integer.ble_connection_time_default);
        }

        return maxConnectionTime;
    }

    private void startConnectionTimer() {
        View view = getView();
        if (view == null)
            return;

        AppCompatButton button = view.findViewById(R.id.btnDisconnect);

        // Enables the disconnect button and gives it the primary background 5000 ms after the
        // timer starts.
        statusHandler.postDelayed(
                () -> {
                    button.setEnabled(true);
                    button.setBackgroundResource(R.drawable.background_primary_color);
                },
                5000
        );

        // Resets first so the initial tick shows the full time.
        resetRemainingTime();
        // Called directly, so the first tick happens now; after that, it reposts itself every
        // second.
        connectionTimeChecker.run();
    }

    private void stopStatusRepeatingTask() {
        statusHandler.removeCallbacks(connectionTimeChecker);
    }

    private void initProgressBar() {
        if (getContext() == null)
            return;

        progressBar.setMax(getMaxConnectionTime());
        progressBar.setProgress(remainingTime);
    }

    private void initCreditTextWithDefaultScaleFactor(int balance, String merchantName) {
        // set merchant
        txtMerchant.setText(merchantName);

        String formattedAmount = Util.formatToStringAmount(balance, decimalPlaces, currency);

        // set text
        Util.shrinkCurrencySymbolAndSetInTextView(txtCredit, formattedAmount);
    }

    private class ConnectionTimeChecker implements Runnable {
        @Override
        public void run() {
            if (statusHandler != null) {
                // Reposts before updating, so the task repeats until stopStatusRepeatingTask
                // removes it or onDetach clears statusHandler.
                statusHandler.postDelayed(this, 1000);
                // The display only updates when the views exist, but remainingTime still
                // decrements on every tick.
                if (txtCounterRemains != null) {
                    progressBar.setProgress(remainingTime);

                    String timeRemaining = String.format(getString(R.string.secondsRemains),
                            String.valueOf(remainingTime));

                    txtCounterRemains.setText(timeRemaining);

                    // Example: with a maximum of 60, the ticks show 60, 59, down to 0. The tick
                    // that shows 0 calls disconnectClicked, and the decrement below still runs
                    // afterwards.
                    if (remainingTime == 0) {
                        listener.disconnectClicked();
                    }
                }
                remainingTime--;
            }
        }
    }

    private class FreeDrinksButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Shows the hint toast; the context check skips it once the fragment is detached.
            if (toastManager != null && getContext() != null) {
                toastManager.showNonOverlappingCustomToast(R.string.free_drinks_hint, getContext());
            }
        }
    }
}
