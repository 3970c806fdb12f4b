/*
 * Turns the result of the token request into a broadcast that only this app's package receives.
 * The base task runs the request. onPostExecute then picks one action for the outcome: a body, an
 * HTTP status, or neither. Receivers tell the cases apart by the action string and read a
 * successful body from the response_body extra.
 */
package it.garnotix.myapplication.braintree;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.net.HttpURLConnection;

@SuppressWarnings("ALL")
class BraintreeGetTokenTask extends BaseHttpAsyncTask<String> {

    BraintreeGetTokenTask(AppCompatActivity context) {
        super(context);
    }

    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);
        // The base task holds the context weakly. If it has been collected, no broadcast is sent
        // at all.
        Context context = getContextWeakReference().get();

        if (context != null) {
            Intent intent;

            if (result.getResults() != null) {
                intent = new Intent("braintreeGetToken");
                intent.putExtra("response_body", result.getResults());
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
