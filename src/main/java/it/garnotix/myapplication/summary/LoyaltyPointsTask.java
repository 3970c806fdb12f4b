package it.garnotix.myapplication.summary;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Task fetching the loyalty card data as a plain string; the result is delivered only to a
 * SummaryActivity still alive through the weak reference.
 */
class LoyaltyPointsTask extends BaseHttpAsyncTask<String> {

    LoyaltyPointsTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> statusCode) {
        super.onPostExecute(statusCode);
        SummaryActivity summaryActivity = (SummaryActivity) getContextWeakReference().get();
        if(summaryActivity != null) {
            // Results are checked before status code and exception, so a non-null result wins even
            // when an error field is also set.
            if(statusCode.getResults() != null) {
                summaryActivity.loyaltyPointsTaskSucceeded(statusCode.getResults());
            } else if(statusCode.getHttpStatusCode() != null) {
                summaryActivity.loyaltyPointsTaskFailedWithHttpStatusCode(statusCode.getHttpStatusCode());
            } else if(statusCode.getException() != null) {
                summaryActivity.loyaltyPointsTaskFailedWithException(statusCode.getException());
            }
        }
    }

}
