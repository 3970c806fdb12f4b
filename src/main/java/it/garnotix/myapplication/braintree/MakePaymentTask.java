/*
 * Reports the checkout result as a broadcast that only this app's package receives, using the same
 * status actions as the token task. On success it also attaches the amount the task was built
 * with, under SELECTED_BRAINTREE_AMOUNT, so the receiver knows which amount the request carried
 * without tracking it itself.
 */
package it.garnotix.myapplication.braintree;

import android.content.Context;
import android.content.Intent;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

@SuppressWarnings("ALL")
public class MakePaymentTask extends BaseHttpAsyncTask<String> {

    private long selectedAmountWithDecimalPlaces;
    /**
     * This reference is held alongside the base task's own. An application context, unlike an
     * activity, normally lives for the whole process, so the broadcast can still go out after the
     * starting screen is gone.
     */
    private WeakReference<Context> applicationContextWeakReference;

    MakePaymentTask(Context context, long selectedAmountWithDecimalPlaces) {
        super(context);
        applicationContextWeakReference = new WeakReference<>(context.getApplicationContext());
        this.selectedAmountWithDecimalPlaces = selectedAmountWithDecimalPlaces;
    }

    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);
        Context context = applicationContextWeakReference.get();

        if (context != null) {
            Intent intent;

            // A non-null body takes precedence over any status code. With neither a body nor a
            // status, the unexpected action is sent.
            if (result.getResults() != null) {
                intent = new Intent("BraintreeOK");
                intent.putExtra("response_body", result.getResults());
                intent.putExtra("SELECTED_BRAINTREE_AMOUNT", selectedAmountWithDecimalPlaces);
            } else if (result.getHttpStatusCode() != null) {
                switch (result.getHttpStatusCode()) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        intent = new Intent("BRAINTREE_TASK_STATUS_400_401");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        intent = new Intent("BRAINTREE_TASK_STATUS_500");
                        break;
                    case HttpURLConnection.HTTP_CONFLICT:
                        intent = new Intent("BRAINTREE_TASK_STATUS_409");
                        break;
                    default:
                        intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
                }
            } else {
                intent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
            }
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
