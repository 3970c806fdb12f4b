/*
 * Runs the checkout request started by the recharge button and passes the result to ZetaActivity
 * if it still exists, preferring a body, then an HTTP status, then an exception.
 */
package it.garnotix.myapplication.zeta;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class ZetaCheckoutTask extends BaseHttpAsyncTask<ZetaCheckoutResponseDTO> {

    ZetaCheckoutTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ZetaCheckoutResponseDTO> result) {
        // The constructor accepts any AppCompatActivity, but this cast requires a ZetaActivity.
        ZetaActivity activity = (ZetaActivity) getContextWeakReference().get();
        if (activity != null) {
            if (result.getResults() != null) {
                activity.zetaCheckoutTaskExecuted(result.getResults());
            } else if (result.getHttpStatusCode() != null) {
                activity.zetaCheckoutTaskStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                activity.zetaCheckoutTaskException(result.getException());
            }
        }

        super.onPostExecute(result);
    }
}
