/*
 * Lists the loyalty-point recharges of one wallet. onCreate reads accountId and EARNED_POINTS from
 * the intent and loads the wallet, finishing with an error toast if it is absent. It then shows
 * the merchant name and points and starts LoyaltyCardRechargesTask behind a progress dialog. The
 * task reports back through one of three public callbacks, and each one hides the dialog. Only the
 * success callback builds the RecyclerView, with an adapter over the returned list. Rows are
 * formatted with currentWallet, which is set before the request is sent.
 */
package it.garnotix.myapplication.loyalty_card;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class LoyaltyCardRechargesListActivity extends ActivityWithDialogs {

    private static final String LOG_TAG = "LoyaltyListActivity";
    private DBManager dbManager;
    /**
     * Shared with the adapter for decimal places and currency. It is set before the request
     * starts, so it is non-null whenever rows are bound.
     */
    private Wallet currentWallet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_awards_list);

        dbManager = DBManager.getInstance(this);

        int accountId = getIntent().getIntExtra("accountId", 0);
        // Defaults to 0 when the launching intent carries no points.
        int earnedPoints = getIntent().getIntExtra("EARNED_POINTS", 0);


        currentWallet = dbManager.findWalletById(accountId);
        if (currentWallet == null) {
            Log.e(LOG_TAG, String.format("Error: wallet with id %d is null", accountId));
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            this.finish();
            return;
        }

        AppCompatTextView txtMerchantName = findViewById(R.id.merchantName);
        AppCompatTextView txtEarnedPoints = findViewById(R.id.txtEarnedPoints);

        txtMerchantName.setText(currentWallet.getName());
        txtEarnedPoints.setText(String.valueOf(earnedPoints));

        // Runs only after the wallet check has passed, so the request is never sent for an unknown
        // wallet.
        getLoyaltyOperationsList(accountId);
    }

    @Override
    protected void onDestroy() {
        dbManager.closeDB(this);
        super.onDestroy();
    }

    public class LoyaltyOperationsListActivityRecyclerViewAdapter
            extends RecyclerView.Adapter<LoyaltyOperationsListActivityRecyclerViewAdapter.ViewHolder> {

        /**
         * Keeps the list reference it is given; the adapter neither copies nor modifies it.
         */
        private final List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyOperations;

        LoyaltyOperationsListActivityRecyclerViewAdapter(List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyOperations) {
            this.loyaltyOperations = loyaltyOperations;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loyalty_awards_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            holder.mItem = loyaltyOperations.get(position);
            LoyaltyRechargesListResponseDTO.LoyaltyRecharge item = loyaltyOperations.get(position);

            // The server date is turned into display text by Util, and the amount is then
            // formatted as a money value using the wallet's decimals and currency.
            String timestamp = Util.convertToReadableTime(item.getDate());
            holder.timestampTextView.setText(timestamp);

            String points = Util.formatToStringAmount(item.getAmount(), currentWallet.getDecimalPlaces(), currentWallet.getCurrency());
            holder.pointsAmount.setText(points);
        }

        @Override
        public int getItemCount() {
            return loyaltyOperations.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final AppCompatTextView timestampTextView;
            final AppCompatTextView pointsAmount;
            LoyaltyRechargesListResponseDTO.LoyaltyRecharge mItem;

            ViewHolder(View view) {
                super(view);
                mView = view;
                timestampTextView = view.findViewById(R.id.txtTimestamp);
                pointsAmount = view.findViewById(R.id.loyalty_reward_won);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + pointsAmount.getText() + "'";
            }
        }
    }

    /**
     * The success path: hides the dialog, then attaches a vertical linear layout and a new adapter
     * over the returned list. A missing list view finishes the screen with the generic error
     * toast.
     */
    public void loyaltyCardRechargesTaskSucceeded(LoyaltyRechargesListResponseDTO loyaltyOperationsListResponseDTO) {
        Log.i(LOG_TAG, "loyaltyCardRechargesTaskSucceeded");

        hideProgressDialog();

        RecyclerView recyclerView = findViewById(R.id.loyalty_operations_list);
        if (recyclerView == null) {
            Log.e(LOG_TAG, "Errore: recyclerView = null");
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
            this.finish();
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<LoyaltyRechargesListResponseDTO.LoyaltyRecharge> loyaltyRechargeList = loyaltyOperationsListResponseDTO.getLoyaltyRechargeList();
        LoyaltyOperationsListActivityRecyclerViewAdapter recyclerViewAdapter = new LoyaltyOperationsListActivityRecyclerViewAdapter(loyaltyRechargeList);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Failure paths only log and hide the dialog, so the list stays empty and no message is shown
     * to the user.
     */
    public void loyaltyCardRechargesTaskFailedWithHttpStatusCode(int httpStatusCode) {
        Log.i(LOG_TAG, "LoyaltyCardRechargesTask fallito con http status code " + httpStatusCode);
        hideProgressDialog();
    }

    public void loyaltyCardRechargesTaskFailedWithException(Exception e) {
        Log.e(LOG_TAG, "Errore: LoyaltyCardRechargesTask fallito con eccezione: " + e.getMessage());
        hideProgressDialog();
    }

    /**
     * The dialog is shown before the task runs so that the hideProgressDialog in each callback has
     * a matching show. The access token comes from the same preferences file used elsewhere.
     */
    private void getLoyaltyOperationsList(int accountId) {
        showProgressDialog();

        SharedPreferences preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        String accessToken = Util.getStoredAccessToken(preferences);

        LoyaltyCardRechargesTask task = new LoyaltyCardRechargesTask(this);
        task.execute(new LoyaltyCardRechargesTaskParameters(accountId, accessToken));
    }

}
