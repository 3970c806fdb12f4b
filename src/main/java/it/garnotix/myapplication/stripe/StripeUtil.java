package it.garnotix.myapplication.stripe;

import android.os.Handler;

import it.garnotix.self_db.model.StripePendingTransaction;

public class StripeUtil {

    /**
     * Posts the wallet update for a Stripe payment on the UI handler; StripeActivity receives the
     * outcome. Only the payment id of the pending transaction handed over is read back, so user id
     * and amount are left at 0.
     */
    public static void finalizePayment(Handler uiHandler, StripeActivity activity, String paymentId, String paymentStatus,
                                       String accessToken, String mobileUid, int walletId) {
        StripePendingTransaction pendingTransaction = new StripePendingTransaction(
                0, 0, walletId, paymentId, paymentStatus, 0, System.currentTimeMillis());

        uiHandler.post(
                () -> new StripeUpdateWalletTask(activity, pendingTransaction, activity)
                        .execute(new StripeUpdateWalletTaskParameters(accessToken, paymentId, paymentStatus, mobileUid, walletId))
        );
    }
}
