/*
 * Shows the loyalty card for one wallet. onCreate reads a wallet id and a JSON string of card data
 * from the launching intent, loads the wallet from the local database and parses the JSON with
 * Gson. It then fills the text views and a two-layer progress bar. If the wallet or JSON is
 * missing, or parsing throws, it shows an error toast and finishes. onStart then wires the button
 * that opens LoyaltyCardRechargesListActivity, but only once onCreate has set earnedPoints. The
 * database handle taken in onCreate is closed in onDestroy.
 */
package it.garnotix.myapplication.loyalty_card;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.gson.Gson;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.LoyaltyPointsResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

public class LoyaltyCardActivity extends AppCompatActivity  {

    private static final String LOG_TAG = "LoyaltyCardActivity";
    private DBManager dbManager;
    /**
     * Stays null until onCreate gets past both early-exit checks, so the button is only wired when
     * the card data was parsed.
     */
    private Integer earnedPoints = null;
    /**
     * The primary layer is always set to this value, and wallet points are scaled into the same
     * range for the secondary layer.
     */
    private static final int MAX_VALUE_FIRST_PROGRESS = 75;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_card);

        dbManager = DBManager.getInstance(this);
        SharedPreferences sharedPref = this.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

        // A missing extra yields 0, which is then looked up like any other id.
        int accountId = getIntent().getIntExtra("accountId", 0);
        String loyaltyCardDataJsonString = getIntent().getStringExtra("LOYALTY_CARD_DATA");

        Wallet wallet = dbManager.findWalletById(accountId);
        // Both inputs are required before any view is touched, so every later line can dereference
        // wallet and the JSON without null checks.
        if (wallet == null || loyaltyCardDataJsonString == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null or loyaltyCardData is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            this.finish();
            return;
        }

        LoyaltyPointsResponseDTO loyaltyCardData;
        try {
            loyaltyCardData = new Gson().fromJson(loyaltyCardDataJsonString, LoyaltyPointsResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error deserializing loyaltyCardData: " + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            this.finish();
            return;
        }

        AppCompatTextView txtMerchantName = findViewById(R.id.activity_loyalty_card_merchant);
        AppCompatTextView txtUserName = findViewById(R.id.activity_loyalty_card_user_name);

        AppCompatTextView txtEarnPoints = findViewById(R.id.txtEarnPoints);
        AppCompatTextView txtHowManyPoints = findViewById(R.id.txt_HowManyPoints);
        AppCompatTextView txtReward = findViewById(R.id.txtReward);
        AppCompatTextView txtUpdatedLoyaltyPoints = findViewById(R.id.txtUpdatedLoyaltyPoints);
        AppCompatTextView txtTotalLoyaltyPoints = findViewById(R.id.txtTotalLoyaltyPoints);
        ProgressBar pointsProgressBar = findViewById(R.id.pointsIndicator);

        String firstName = sharedPref.getString("firstName", null);
        String lastName = sharedPref.getString("lastName", null);

        txtMerchantName.setText(wallet.getName());
        txtUserName.setText(getString(R.string.name_and_surname_placeholder, firstName, lastName));

        // The card's current wallet points are kept in a field because the click listener built in
        // onStart needs them after onCreate returns.
        earnedPoints = loyaltyCardData.getWalletPoints();
        txtUpdatedLoyaltyPoints.setText(String.valueOf(loyaltyCardData.getWalletPoints()));
        txtTotalLoyaltyPoints.setText(String.format("/ %s", loyaltyCardData.getThreshold()));
        // Scales points to the 0..75 bar, for example 40 points of a 100 threshold gives 40 * 75 /
        // 100 = 30. Integer division truncates; a threshold of 0 leaves the secondary layer empty.
        int secondValueMax = loyaltyCardData.getThreshold() == 0 ? 0 : loyaltyCardData.getWalletPoints() * MAX_VALUE_FIRST_PROGRESS / loyaltyCardData.getThreshold();
        // Points above the threshold give a secondary value above 75; for example, 120 of 100
        // gives 90, and nothing here caps it.
        pointsProgressBar.setProgress(MAX_VALUE_FIRST_PROGRESS);
        pointsProgressBar.setSecondaryProgress(secondValueMax);

        String earnPointsString;
        // Codes outside 0..3 fall to the default and leave the earn text empty.
        switch (loyaltyCardData.getRechargeRule()) {
            // recharge_rule: 0 = accumuli con acquisti, 1 = accumuli con ricariche
            case 0:
                earnPointsString = getString(R.string.every_time_you_purchase);
                break;
            case 1:
                earnPointsString = getString(R.string.every_time_you_top_up);
                break;
            case 2:
                earnPointsString = getString(R.string.every_time_you_top_up_with_cash);
                break;
            case 3:
                earnPointsString = getString(R.string.every_time_you_top_up_with_card);
                break;

            default:
                earnPointsString = "";
        }
        txtEarnPoints.setText(earnPointsString);

        String collectionType;
        // For 0 the unit is a top-up or a purchase, depending on collectionType being 1. For 1 it
        // is an amount of 1 with zero decimals in the wallet currency. For 2 it is the cents
        // string followed by the currency symbol. Any other code shows "---".
        switch (loyaltyCardData.getCurrencyUnit()){
            // currency_unit: 0 = Singoli acquisti o ricariche, 1 = Ogni euro speso o ricaricato, 2 = Ogni ... di euro speso o ricaricato
            case 0:
                collectionType = loyaltyCardData.getCollectionType() == 1 ? getString(R.string.top_up) : getString(R.string.purchase);
                break;
            case 1:
                collectionType = Util.formatToStringAmount(1, 0, wallet.getCurrency());
                break;
            case 2:
                collectionType = getString(R.string.cents)
                        + " " + Util.formatToCurrencySymbol(wallet.getCurrency());
                break;

            default:
                collectionType = "---";
        }
        // Combines the points granted per unit with the unit text chosen above.
        txtHowManyPoints.setText(getString(R.string.points_unit, loyaltyCardData.getPoints(), collectionType));

        // The reward is formatted with the wallet's decimal places and currency, and is shown next
        // to the threshold it requires.
        txtReward.setText(getString(R.string.xy_points, Util.formatToStringAmount(loyaltyCardData.getReward(), wallet.getDecimalPlaces(), wallet.getCurrency()), loyaltyCardData.getThreshold()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the list screen re-enables the button that the
        // click disabled.
        enableLastOperationsButton();
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Each call attaches a fresh listener that captures the current earnedPoints value.
     */
    private void enableLastOperationsButton() {
        if (earnedPoints != null) {
            AppCompatButton btnLast = findViewById(R.id.btn_awards_won);
            btnLast.setOnClickListener(new LastOperationsClickListener(earnedPoints));
            btnLast.setBackgroundResource(R.drawable.background_primary_color);
        }
    }

    /**
     * Removing the listener and greying the button blocks repeated taps while the next screen
     * opens.
     */
    private void disableLastOperationsButton() {
        AppCompatButton btnLast = findViewById(R.id.btn_awards_won);
        btnLast.setOnClickListener(null);
        btnLast.setBackgroundResource(R.drawable.background_disabled_button);
    }

    /**
     * Holds its own copy of the points taken when it was created, so later changes to the activity
     * field do not reach an existing listener.
     */
    private class LastOperationsClickListener implements View.OnClickListener {
        private final int earnedPoints;

        LastOperationsClickListener(int earnedPoints) {
            this.earnedPoints = earnedPoints;
        }

        @Override
        public void onClick(View view) {

            disableLastOperationsButton();

            Intent intent = new Intent(LoyaltyCardActivity.this, LoyaltyCardRechargesListActivity.class);

            // Reuses the launching extras, which include accountId, and adds EARNED_POINTS, the
            // two values the list screen reads.
            Bundle getIntentBundle = LoyaltyCardActivity.this.getIntent().getExtras();
            if (getIntentBundle != null) {
                getIntentBundle.putInt("EARNED_POINTS", earnedPoints);
                intent.putExtras(getIntentBundle);
                LoyaltyCardActivity.this.startActivity(intent);
            } else {
                Log.e(LOG_TAG, "Errore: getIntent().getExtras ritorna null");
                LoyaltyCardActivity.this.finish();
            }
        }
    }
}
