package it.garnotix.myapplication.login;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * The last task of the logout queue. It reports to the context only; the responder moves the
 * queue on after a successful logout.
 */
public class LogoutTask extends BaseHttpAsyncTask<String> {

    /**
     * Any Context may start the task, but only a LogoutTaskResponder hears of it.
     */
    public LogoutTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // logoutStarted is called on the main thread before the request is sent.
        if (getContextWeakReference().get() instanceof LogoutTaskResponder) {
            ((LogoutTaskResponder) getContextWeakReference().get()).logoutStarted();
        }
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> networkTaskResult) {
        super.onPostExecute(networkTaskResult);

        // instanceof is false for null, so a collected context drops the result.
        if (!(getContextWeakReference().get() instanceof LogoutTaskResponder)) {
            return;
        }
        LogoutTaskResponder responder = (LogoutTaskResponder) getContextWeakReference().get();

        // Results come first, then the status code, then the exception, so the responder gets at
        // most one outcome.
        if (networkTaskResult.getResults() != null) {
            // The raw text body is passed on unparsed.
            responder.logoutSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            responder.logoutFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            responder.logoutFailedWithException(networkTaskResult.getException());
        }
    }
}
