/*
 * Runs the registration HTTP request through BaseHttpAsyncTask and turns its outcome into an
 * app-local "registration" broadcast that RegisterActivity's receiver handles.
 */
package it.garnotix.myapplication.registration;

import android.content.Context;
import android.content.Intent;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import static java.net.HttpURLConnection.HTTP_OK;

public class UserRegisterTask extends BaseHttpAsyncTask<String> {

    UserRegisterTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> results) {
        super.onPostExecute(results);
        // The context is held weakly; if it has already been collected, no broadcast is sent.
        Context context = getContextWeakReference().get();
        if (context == null)
            return; //nothing to do
        Intent intent = new Intent("registration");
        intent.setPackage(context.getPackageName());
        // A non-null body is reported with status HTTP_OK, and a null one with status -1 and an
        // empty body.
        if (results.getResults() != null) {
            intent.putExtra("status_code", HTTP_OK);
            intent.putExtra("response_body", results.getResults());
        } else {
            intent.putExtra("status_code", -1);
            intent.putExtra("response_body", "");
        }
        context.sendBroadcast(intent);
    }
}
