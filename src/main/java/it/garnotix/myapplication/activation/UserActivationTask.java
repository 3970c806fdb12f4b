/*
 * Background HTTP task for user activation; the request itself is run by the base class. On
 * completion it hands the outcome to the starting context when that context implements
 * UserActivationTaskResponder. The wallet given at construction is passed back unchanged with a
 * successful result, so the responder can tie the answer to the wallet that existed before
 * activation.
 */
package it.garnotix.myapplication.activation;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskWithMultipleResponseTypes;
import it.garnotix.myapplication.network.NetworkTaskResultsWithMultipleResponseTypes;
import it.garnotix.self_db.model.Wallet;

public class UserActivationTask extends BaseHttpAsyncTaskWithMultipleResponseTypes<Object> {

    private final Wallet preExistingWallet;


    public UserActivationTask(Context ctx, Wallet preExistingWallet) {
        super(ctx);
        this.preExistingWallet = preExistingWallet;
    }

    @Override
    protected void onPostExecute(NetworkTaskResultsWithMultipleResponseTypes<Object> response) {
        super.onPostExecute(response);
        // The context is weakly held; if it has been collected or is not a responder, the result
        // is dropped silently. It is read once, so it cannot be collected after the check.
        Context context = getContextWeakReference().get();
        if (context instanceof UserActivationTaskResponder) {
            // A status code with results counts as success even if an exception is also set; with
            // neither a status code nor an exception, no callback runs.
            if (response.getHttpStatusCode() != null && response.getResults() != null)
                ((UserActivationTaskResponder) context)
                        .userActivationTaskCompletedWithResponse(response.getHttpStatusCode(), response.getResults(), preExistingWallet);
            else if (response.getHttpStatusCode() != null && response.getException() != null)
                ((UserActivationTaskResponder) context)
                        .activationTaskFailedWithHttpStatusCode(response.getHttpStatusCode(), response.getException());
            else if (response.getException() != null)
                ((UserActivationTaskResponder) context)
                        .activationTaskFailedWithException(response.getException());

        }
    }
}
