/*
 * Turns the result of the payment-methods request into an in-app broadcast for BraintreeActivity's
 * receiver. A response body becomes a braintreeGetPaymentMethods broadcast carrying it; otherwise
 * the HTTP status picks a BRAINTREE_TASK_STATUS action.
 */
package it.garnotix.myapplication.braintree;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.net.HttpURLConnection;

public class BraintreeGetPaymentMethodsTask extends BaseHttpAsyncTask<String> {
	BraintreeGetPaymentMethodsTask(AppCompatActivity appCompatActivity) {
		super(appCompatActivity);
	}

	@Override
	protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
		super.onPostExecute(networkTaskResult);

		// The context is held weakly; if it is already gone, nothing is broadcast.
		Context context = getContextWeakReference().get();
		if (context == null) {
			return;
		}

		Intent returnIntent;
		// A body takes priority over the status code; 400 and 401 share one action, and a missing
		// status also counts as unexpected.
		if (networkTaskResult.getResults() != null) {
			returnIntent = new Intent("braintreeGetPaymentMethods");
			returnIntent.putExtra("response_body", networkTaskResult.getResults());
		} else if (networkTaskResult.getHttpStatusCode() != null) {
			switch (networkTaskResult.getHttpStatusCode()) {
				case HttpURLConnection.HTTP_BAD_REQUEST:
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					returnIntent = new Intent("BRAINTREE_TASK_STATUS_400_401");
					break;
				case HttpURLConnection.HTTP_CONFLICT:
					returnIntent = new Intent("BRAINTREE_TASK_STATUS_409");
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					returnIntent = new Intent("BRAINTREE_TASK_STATUS_500");
					break;
				default:
					returnIntent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
					break;
			}
		} else {
			returnIntent = new Intent("BRAINTREE_TASK_STATUS_UNEXPECTED");
		}

		// Limiting the broadcast to this package lets the non-exported receiver get it.
		returnIntent.setPackage(context.getPackageName());
		context.sendBroadcast(returnIntent);
	}
}
