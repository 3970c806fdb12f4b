/*
 * Runs the Satispay checkout request and passes its outcome to the hosting SatispayActivity
 * through one of three callbacks.
 */
package it.garnotix.myapplication.satispay;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class SatispayCheckoutTask extends BaseHttpAsyncTask<SatispayCheckoutResponseDTO> {
    SatispayCheckoutTask(final AppCompatActivity hostingActivity) {
        super(hostingActivity);
    }

    @Override
    protected void onPostExecute(final NetworkTaskResult<SatispayCheckoutResponseDTO> result) {
        // The activity passed to the constructor must be a SatispayActivity; once it is gone no
        // callback runs, but super.onPostExecute is still called.
        final SatispayActivity hostingActivity = (SatispayActivity) getContextWeakReference().get();
        if (hostingActivity != null) {
            // A body takes precedence over a status code, which takes precedence over an
            // exception; with none of them set, nothing is reported.
            if (result.getResults() != null) {
                hostingActivity.satispayCheckoutTaskExecuted(result.getResults());
            } else if (result.getHttpStatusCode() != null) {
                hostingActivity.satispayCheckoutTaskStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                hostingActivity.satispayCheckoutTaskException(result.getException());
            }
        }
        super.onPostExecute(result);
    }

}
