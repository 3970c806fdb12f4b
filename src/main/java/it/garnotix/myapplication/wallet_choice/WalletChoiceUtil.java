/*
 * Starts the summary activity for one wallet, passing its id as the integer extra "accountId", the
 * key the summary side must read.
 */
package it.garnotix.myapplication.wallet_choice;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.summary.SummaryActivity;

public class WalletChoiceUtil {

    public static void goToSummaryActivity(AppCompatActivity activity, int walletId) {
        Intent intent = new Intent(activity, SummaryActivity.class);
        intent.putExtra("accountId", walletId);
        activity.startActivity(intent);
    }
}
