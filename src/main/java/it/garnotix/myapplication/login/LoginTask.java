package it.garnotix.myapplication.login;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Delivers the token response to LoginActivity; the body is kept as a JsonObject, since no DTO
 * holds an access_token.
 */
public class LoginTask extends BaseHttpAsyncTask<JsonObject> {

    /**
     * The constructor takes a LoginActivity, which is why the cast in onPostExecute holds.
     */
    LoginTask(LoginActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<JsonObject> result) {
        // super runs first, before the result is routed.
        super.onPostExecute(result);
        // The activity is held weakly; if it has been collected, the result is dropped.
        LoginActivity activity = (LoginActivity) getContextWeakReference().get();
        if (activity == null) {
            return;
        }
        // Results come first, then the status code, then the exception; a result with none of them
        // reaches no callback.
        if (result.getResults() != null) {
            activity.loginTaskExecuted(result.getResults());
        } else if (result.getHttpStatusCode() != null) {
            activity.loginTaskStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            activity.loginTaskException(result.getException());
        }
    }
}
