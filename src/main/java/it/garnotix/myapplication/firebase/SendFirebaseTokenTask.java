/*
 * Posts the registration token using the shared HTTP task base and reports the outcome to its
 * context when that context implements SendFirebaseTokenTaskObserver.
 */
package it.garnotix.myapplication.firebase;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class SendFirebaseTokenTask extends BaseHttpAsyncTask<String> {

	public SendFirebaseTokenTask (Context context) {
		super(context);
	}

	@Override
	protected void onPostExecute(NetworkTaskResult<String> result) {
		super.onPostExecute(result);
		Context context = getContextWeakReference().get();
		if(context instanceof SendFirebaseTokenTaskObserver) {
			// Any response containing "OK" counts as success. A null result counts as failure.
			if(result.getResults()!=null && result.getResults().contains("OK"))
				((SendFirebaseTokenTaskObserver) context).firebaseTokenSentSuccessfully();
			else 
				((SendFirebaseTokenTaskObserver) context).firebaseTokenNotSent();
		}
	}

}
