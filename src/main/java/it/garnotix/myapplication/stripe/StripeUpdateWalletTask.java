package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.self_db.model.StripePendingTransaction;

import java.lang.ref.WeakReference;

/**
 * Tells the backend the final status of a Stripe payment. The body is returned raw, together with
 * the pending transaction, to the callback given (not to the context).
 */
public class StripeUpdateWalletTask extends BaseHttpAsyncTask<String> {

    private final StripePendingTransaction pendingTransaction;
    /**
     * Held weakly so a finished screen is not kept alive while the request runs.
     */
    private final WeakReference<StripeUpdateWalletTaskCallback> callbackWeakReference;

    public StripeUpdateWalletTask(Context context, StripePendingTransaction pendingTransaction, StripeUpdateWalletTaskCallback callback) {
        super(context);
        this.pendingTransaction = pendingTransaction;
        this.callbackWeakReference = new WeakReference<>(callback);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        StripeUpdateWalletTaskCallback callback = callbackWeakReference.get();
        if (callback != null) {
            if (result.getResults() != null) {
                callback.stripeUpdateWalletExecutedSuccessfully(result.getResults(), pendingTransaction);
            } else if (result.getHttpStatusCode() != null) {
                callback.stripeUpdateWalletFailedWithHttpStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                callback.stripeUpdateWalletFailedWithException(result.getException());
            }
        }
        super.onPostExecute(result);
    }
}
