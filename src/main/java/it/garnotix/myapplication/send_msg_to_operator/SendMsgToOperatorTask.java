/*
 * Runs the send-message HTTP request through BaseHttpAsyncTask and routes its result. If the
 * activity held by the weak reference implements MsgToOperatorSender, exactly one of that
 * interface's three callbacks is invoked. Otherwise the result is only logged.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class SendMsgToOperatorTask extends BaseHttpAsyncTask<String> {
    private final static String LOG_TAG = "SendMsgToOperatorTask";

    SendMsgToOperatorTask(AppCompatActivity contextActivity) {
        super(contextActivity);
    }

    // se chi ha invocato l'asynctask è una activity che implementa MsgToOperatorSender
    // si processano i risultati delegandoli a quella activity,
    // altrimenti i risultati vengono solo registrati nel log
    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        // The reference can hold null once the activity is gone. Null fails the instanceof check
        // below, so the result is then only logged.
        AppCompatActivity contextActivity = (AppCompatActivity) getContextWeakReference().get();
        if (contextActivity instanceof MsgToOperatorSender) {
            MsgToOperatorSender msgToOperatorSender = (MsgToOperatorSender) contextActivity;
            processResultsForActivity(result, msgToOperatorSender);

        } else {
            processResults(result);
        }

        // The base class handling runs after the result has been dispatched.
        super.onPostExecute(result);
    }


    private void processResults(NetworkTaskResult<String> result) {
        Exception error = result.getException();
        if (error != null) {
            Log.e(LOG_TAG, "Errore. task fallito con eccezione " + error.getMessage());
            return;
        }

        // In the logging path, a null status code or 200 ends silently, and any other code is
        // logged.
        Integer httpStatusCode = result.getHttpStatusCode();
        if (httpStatusCode == null) {
            return;
        }
        if (httpStatusCode != HttpURLConnection.HTTP_OK) {
            Log.i(LOG_TAG, "Connection failed with http statusCode: " + httpStatusCode);
        }
    }


    private void processResultsForActivity(NetworkTaskResult<String> result, MsgToOperatorSender msgToOperatorSender) {
        Exception error = result.getException();
        // An exception takes precedence over any status code.
        if (error != null) {
            msgToOperatorSender.taskFailedWithException(error);
            return;
        }

        Integer httpStatusCode = result.getHttpStatusCode();
        // Any non-null status code is passed on as a failure. Completion is reported only when
        // both the exception and the status code are null.
        if (httpStatusCode != null) {
            msgToOperatorSender.connectionFailedWithHttpStatusCode(httpStatusCode);
            return;
        }

        msgToOperatorSender.msgToTheOperatorTaskCompleted();
    }
}
