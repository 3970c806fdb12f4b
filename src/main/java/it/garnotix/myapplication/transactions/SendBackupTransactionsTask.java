/*
 * Runs the upload of backup transactions as an HTTP task and reports the outcome to a
 * SendTransactionsObserver, which it holds only weakly so the task does not keep that observer
 * alive.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

public class SendBackupTransactionsTask extends BaseHttpAsyncTask<String>{

    private WeakReference<SendTransactionsObserver> observerWeakReference;

    SendBackupTransactionsTask(Context context, SendTransactionsObserver observer){
        super(context);
        observerWeakReference = new WeakReference<>(observer);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);
        // If the observer has been collected, the result is dropped silently. Otherwise the checks
        // run in order: a non-null body means success, else a non-null status code means an HTTP
        // error, else the stored exception is reported as a connection failure.
        if (observerWeakReference.get() != null){
            if (result.getResults() != null){
                // OK
                observerWeakReference.get().sendBackupTransactionsTaskSuccessful(result.getResults());
            } else if (result.getHttpStatusCode() != null){
                // Errore HTTP
                observerWeakReference.get().sendBackupTransactionsTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            } else {
                // Errore di connessione
                observerWeakReference.get().sendBackupTransactionsTaskFailedWithException(result.getException());
            }
        }
    }
}
