/*
 * Runs an HTTP request parsed into a GetMonthlySummaryTaskResponseDTO and reports the outcome to
 * the TransactionListActivity it was created with. Before dispatching, it first lets the base
 * class finish its own post-processing. Results are checked first, then the HTTP status code, then
 * the exception. A collected activity, or a result where all three are null, produces no callback.
 */
package it.garnotix.myapplication.transactions;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.GetMonthlySummaryTaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class GetMonthlySummaryTask extends BaseHttpAsyncTask<GetMonthlySummaryTaskResponseDTO> {


    GetMonthlySummaryTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<GetMonthlySummaryTaskResponseDTO> getMonthlySummaryTaskResponse) {
        super.onPostExecute(getMonthlySummaryTaskResponse);

        // The weak reference yields null once the activity has been collected. The cast requires
        // the task to have been constructed with a TransactionListActivity, or it throws
        // ClassCastException.
        TransactionListActivity transactionListActivity =
                (TransactionListActivity) getContextWeakReference().get();
        if(transactionListActivity != null) {
            if(getMonthlySummaryTaskResponse.getResults() != null) {
                transactionListActivity.
                        getMonthlySummaryTaskSucceeded(getMonthlySummaryTaskResponse.getResults());
            } else if(getMonthlySummaryTaskResponse.getHttpStatusCode() != null) {
                transactionListActivity.
                        getMonthlySummaryTaskExecutedWithStatusCode(getMonthlySummaryTaskResponse.getHttpStatusCode());
            } else if(getMonthlySummaryTaskResponse.getException() != null) {
                transactionListActivity.
                        getMonthlySummaryTaskFailedWithException(getMonthlySummaryTaskResponse.getException());
            }
        }
    }
}
