package it.garnotix.myapplication.stripe;

import it.garnotix.self_db.model.StripePendingTransaction;

/**
 * Receives the outcome of StripeUpdateWalletTask; on success the raw body comes with the pending
 * transaction it belongs to.
 */
public interface StripeUpdateWalletTaskCallback {
    void stripeUpdateWalletExecutedSuccessfully(String results, StripePendingTransaction pendingTransaction);
    void stripeUpdateWalletFailedWithHttpStatusCode(int httpStatusCode);
    void stripeUpdateWalletFailedWithException(Exception exception);
}
