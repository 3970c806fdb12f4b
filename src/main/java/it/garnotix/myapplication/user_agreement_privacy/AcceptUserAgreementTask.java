/*
 * Sends the request that records the user-agreement choice and, on completion, passes the outcome
 * to the context if it implements AcceptUserAgreementTaskResponder. The accepted flag from the
 * constructor is kept and handed back on success, so the responder learns which answer was stored.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class AcceptUserAgreementTask extends BaseHttpAsyncTask<String> {
    boolean acceptedUserAgreement;

    public AcceptUserAgreementTask(Context context, boolean acceptedUserAgreement) {
        super(context);
        this.acceptedUserAgreement = acceptedUserAgreement;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // The weakly held context may be null or may not be a responder; instanceof rejects both,
        // and the result is then ignored.
        if(!(getContextWeakReference().get() instanceof AcceptUserAgreementTaskResponder)) {
            return;
        }

        AcceptUserAgreementTaskResponder acceptUserAgreementTaskResponder =
                (AcceptUserAgreementTaskResponder) getContextWeakReference().get();

        // Only the first non-null of results, status code and exception reaches the responder; if
        // all are null no callback fires.
        if(networkTaskResult.getResults() != null) {
            acceptUserAgreementTaskResponder.acceptUserAgreementSucceeded
                    (networkTaskResult.getResults(), acceptedUserAgreement);
        } else if(networkTaskResult.getHttpStatusCode() != null) {
            acceptUserAgreementTaskResponder.acceptUserAgreementWithHttpStatusCode
                    (networkTaskResult.getHttpStatusCode());
        } else if(networkTaskResult.getException() != null) {
            acceptUserAgreementTaskResponder.acceptUserAgreementWithException
                    (networkTaskResult.getException());
        }
    }
}
