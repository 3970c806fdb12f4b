/*
 * Sends the request that records one combined answer for the user agreement and privacy, then
 * reports the outcome to the context if it implements AcceptUserAgreementAndPrivacyTaskResponder.
 * The flag passed to the constructor is stored so the success callback can return the choice that
 * was sent, not one read from the response.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class AcceptUserAgreementAndPrivacyTask extends BaseHttpAsyncTask<String> {
    boolean acceptedUserAgreementAndPrivacy;

    public AcceptUserAgreementAndPrivacyTask(Context context, boolean acceptedUserAgreementAndPrivacy) {
        super(context);
        this.acceptedUserAgreementAndPrivacy = acceptedUserAgreementAndPrivacy;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // A collected context makes get() return null and instanceof false, so, as with a context
        // that is not a responder, the result is silently discarded.
        if(!(getContextWeakReference().get() instanceof AcceptUserAgreementAndPrivacyTaskResponder)) {
            return;
        }

        AcceptUserAgreementAndPrivacyTaskResponder acceptUserAgreementAndPrivacyTaskResponder =
                (AcceptUserAgreementAndPrivacyTaskResponder) getContextWeakReference().get();

        // The checks run in a fixed order (results, then HTTP status code, then exception), so a
        // result carrying both a body and a status code is reported only as a success; with none
        // set, nothing is called.
        if(networkTaskResult.getResults() != null) {
            acceptUserAgreementAndPrivacyTaskResponder.acceptUserAgreementAndPrivacySucceeded
                    (networkTaskResult.getResults(), acceptedUserAgreementAndPrivacy);
        } else if(networkTaskResult.getHttpStatusCode() != null) {
            acceptUserAgreementAndPrivacyTaskResponder.acceptUserAgreementAndPrivacyWithHttpStatusCode
                    (networkTaskResult.getHttpStatusCode());
        } else if(networkTaskResult.getException() != null) {
            acceptUserAgreementAndPrivacyTaskResponder.acceptUserAgreementAndPrivacyWithException

                    (networkTaskResult.getException());
        }
    }
}
