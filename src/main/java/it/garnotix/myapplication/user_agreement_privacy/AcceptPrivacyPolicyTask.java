/*
 * Sends the request that records the user's privacy-policy choice through the base async task and,
 * once it finishes, hands the outcome to the context if that context implements
 * AcceptPrivacyPolicyTaskResponder. The accepted flag given to the constructor is kept and
 * returned unchanged on success, so the responder knows which choice was sent.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class AcceptPrivacyPolicyTask extends BaseHttpAsyncTask<String> {
    boolean acceptedPrivacyPolicy;

    public AcceptPrivacyPolicyTask(Context context, boolean acceptedPrivacyPolicy) {
        super(context);
        this.acceptedPrivacyPolicy = acceptedPrivacyPolicy;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // The context is held weakly, and instanceof is false both for a collected (null) context
        // and for a non-responder, so in either case the result is dropped.
        if(!(getContextWeakReference().get() instanceof AcceptPrivacyPolicyTaskResponder)) {
            return;
        }

        AcceptPrivacyPolicyTaskResponder acceptPrivacyPolicyTaskResponder =
                (AcceptPrivacyPolicyTaskResponder) getContextWeakReference().get();

        // Results are checked before status code and exception, so only the first non-null one is
        // reported; if all three are null no callback runs.
        if(networkTaskResult.getResults() != null) {
            acceptPrivacyPolicyTaskResponder.acceptPrivacyPolicySucceeded
                    (networkTaskResult.getResults(), acceptedPrivacyPolicy);
        } else if(networkTaskResult.getHttpStatusCode() != null) {
            acceptPrivacyPolicyTaskResponder.acceptPrivacyPolicyWithHttpStatusCode
                    (networkTaskResult.getHttpStatusCode());
        } else if(networkTaskResult.getException() != null) {
            acceptPrivacyPolicyTaskResponder.acceptPrivacyPolicyWithException
                    (networkTaskResult.getException());
        }
    }
}
