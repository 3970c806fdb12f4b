/*
 * Runs an HTTP request whose result is a String and passes the outcome to the SummaryActivity it
 * was created with, if that activity still exists. Results are checked first, then the HTTP status
 * code, then the exception. If all three are null, the activity is not called at all.
 */
package it.garnotix.myapplication.summary;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

class LoyaltyPointsTask extends BaseHttpAsyncTask<String> {

    LoyaltyPointsTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);
        // The activity is held through a weak reference, so it is null once the activity has been
        // collected. The cast requires the task to have been constructed with a SummaryActivity;
        // any other activity makes it throw ClassCastException.
        SummaryActivity summaryActivity = (SummaryActivity) getContextWeakReference().get();
        if(summaryActivity != null) {
            if(result.getResults() != null) {
                summaryActivity.loyaltyPointsTaskSucceeded(result.getResults());
            } else if(result.getHttpStatusCode() != null) {
                summaryActivity.loyaltyPointsTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            } else if(result.getException() != null) {
                summaryActivity.loyaltyPointsTaskFailedWithException(result.getException());
            }
        }
    }

}
