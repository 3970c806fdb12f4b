/*
 * Runs the balance request after the success page and sends its outcome back to the ZetaActivity,
 * which it holds only by weak reference.
 */
package it.garnotix.myapplication.zeta;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class ZetaBalanceTask extends BaseHttpAsyncTask<ZetaBalanceResponseDTO> {

    ZetaBalanceTask(ZetaActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ZetaBalanceResponseDTO> result) {
        ZetaActivity activity = (ZetaActivity) getContextWeakReference().get();
        if (activity != null) {
            // A parsed body wins over an HTTP status, which wins over an exception; if the
            // activity is gone, nothing is dispatched, but super still runs.
            if (result.getResults() != null) {
                activity.zetaBalanceTaskExecuted(result.getResults());
            } else if (result.getHttpStatusCode() != null) {
                activity.zetaBalanceTaskStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                activity.zetaBalanceTaskException(result.getException());
            }
        }

        super.onPostExecute(result);
    }
}
