/*
 * Shows the first two wallets from the database in two fixed panels, each with its name and
 * formatted balance, and opens the summary screen for whichever panel is tapped. The database
 * manager is opened in onCreate, read once while the panels are filled, and closed in onDestroy.
 */
package it.garnotix.myapplication.wallet_choice;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class WalletChoiceActivity extends ActivityWithDialogs {

    private DBManager dbManager;
    private ConstraintLayout wallet1;
    private ConstraintLayout wallet2;
    private AppCompatTextView txtMerchant1;
    private AppCompatTextView txtWallet1;
    private AppCompatTextView txtMerchant2;
    private AppCompatTextView txtWallet2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallets);

        // Must be assigned before setOnWalletsClickListeners runs, since that method reads the
        // wallets through it.
        dbManager = DBManager.getInstance(this);

        wallet1 = findViewById(R.id.layoutWallet1);
        wallet2 = findViewById(R.id.layoutWallet2);
        txtMerchant1 = findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
        txtWallet1 = findViewById(R.id.activity_wallet_choice_wallet_1_credit);
        txtMerchant2 = findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
        txtWallet2 = findViewById(R.id.activity_wallet_choice_wallet_2_credit);

        // Runs only once, here, so the balances show the database as it was when the screen was
        // created.
        setOnWalletsClickListeners();
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    /**
     * Needs at least two wallets: get(0) and get(1) throw IndexOutOfBoundsException on a shorter
     * list, and any wallets after the second are not shown. The list order decides which panel
     * gets which wallet.
     */
    private void setOnWalletsClickListeners() {
        List<Wallet> wallets = dbManager.getAllWallets();
        Wallet wallet;
        String formatted;

        // Set text for wallets
        wallet = wallets.get(0);
        txtMerchant1.setText(wallet.getName());
        // The balance is formatted with the wallet's own decimal places and currency, so wallets
        // in different currencies render independently. It is stored already scaled.
        formatted = Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(txtWallet1, formatted);
        // The listener captures the wallet id now, so the panel stays tied to that id.
        wallet1.setOnClickListener(new ChosenWalletListener(wallet.getId()));

        wallet = wallets.get(1);
        txtMerchant2.setText(wallet.getName());
        formatted = Util.formatToStringAmount(wallet.getBalance(), wallet.getDecimalPlaces(), wallet.getCurrency());
        Util.shrinkCurrencySymbolAndSetInTextView(txtWallet2, formatted);
        wallet2.setOnClickListener(new ChosenWalletListener(wallet.getId()));
    }

    private class ChosenWalletListener implements View.OnClickListener {

        private int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        public void onClick(View v) {
            // Removing the listener first stops a quick second tap from starting a second summary
            // screen before finish takes effect.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(WalletChoiceActivity.this, walletId);
            // Finishing takes the chooser off the back stack, so going back from the summary does
            // not return here.
            finish();
        }
    }
}
