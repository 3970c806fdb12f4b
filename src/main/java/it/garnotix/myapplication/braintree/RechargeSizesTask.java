/*
 * Delivers the parsed recharge sizes to a responder instead of sending a broadcast. The responder
 * is also passed to the base task as its context, so it must be a Context, or the cast in the
 * constructor throws ClassCastException. The result is checked in the order body, status code,
 * exception. If all three are null, no callback runs.
 */
package it.garnotix.myapplication.braintree;

import android.content.Context;

import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

@SuppressWarnings("ALL")
public class RechargeSizesTask extends BaseHttpAsyncTask<RechargeSizesResponseDTO> {

    public RechargeSizesTask(RechargeSizesTaskResponder callingActivity) {
        super((Context) callingActivity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<RechargeSizesResponseDTO> result) {
        RechargeSizesTaskResponder responder = (RechargeSizesTaskResponder) getContextWeakReference().get();

        if (responder != null) {
            if (result.getResults() != null) {
                responder.rechargeSizesTaskSucceeded(result.getResults());
            } else if (result.getHttpStatusCode() != null) {
                responder.rechargeSizesTaskStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                responder.rechargeSizesTaskException(result.getException());
            }
        }

        super.onPostExecute(result);
    }
}
