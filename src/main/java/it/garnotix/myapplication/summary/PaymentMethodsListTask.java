/*
 * Runs an HTTP request parsed into a PaymentMethodsResponseDTO and reports the outcome to the
 * SummaryActivity it was created with, if that activity still exists. Its checks run in the
 * reverse order of the other tasks: the exception is checked first, then the HTTP status code,
 * then the results. The base-class post-processing runs only after the activity has been notified.
 */
package it.garnotix.myapplication.summary;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.PaymentMethodsResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class PaymentMethodsListTask extends BaseHttpAsyncTask<PaymentMethodsResponseDTO> {

    PaymentMethodsListTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<PaymentMethodsResponseDTO> paymentMethodsResponseDTO) {
        // The cast requires the constructor to have received a SummaryActivity. A collected
        // activity yields null, and then no callback is made.
        SummaryActivity summaryActivity = (SummaryActivity) getContextWeakReference().get();
        if(summaryActivity != null) {
            if(paymentMethodsResponseDTO.getException() != null) {
                summaryActivity.paymentMethodsListTaskException(paymentMethodsResponseDTO.getException());
            } else if(paymentMethodsResponseDTO.getHttpStatusCode() != null) {
                summaryActivity.paymentMethodsListTaskStatusCode(paymentMethodsResponseDTO.getHttpStatusCode());
            } else if(paymentMethodsResponseDTO.getResults() != null) {
                summaryActivity.paymentMethodsListTaskSucceeded(paymentMethodsResponseDTO.getResults());
            }
        }
        // This runs after the dispatch above, whereas LoyaltyPointsTask and GetMonthlySummaryTask
        // call super.onPostExecute before notifying their activity.
        super.onPostExecute(paymentMethodsResponseDTO);
    }

}
