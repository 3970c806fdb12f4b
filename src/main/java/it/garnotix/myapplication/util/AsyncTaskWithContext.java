/*
 * Base class for background network tasks that take HTTP parameter builders and return a
 * NetworkTaskResult typed by the subclass, holding the context only weakly.
 */
package it.garnotix.myapplication.util;

import android.content.Context;
import android.os.AsyncTask;

import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

public abstract class AsyncTaskWithContext<Results> extends AsyncTask<HttpAsyncTaskParametersBuilder, Void, NetworkTaskResult<Results>> {

    /**
     * The reference is weak so a running task does not keep the context from being collected;
     * get() can return null once it is gone, so subclasses must check before use.
     */
    private final WeakReference<Context> contextWeakReference;

    public AsyncTaskWithContext(Context context) {
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<Results> result) {
        super.onPostExecute(result);
    }

    @Override
    protected abstract NetworkTaskResult<Results> doInBackground(HttpAsyncTaskParametersBuilder... params);

    protected WeakReference<Context> getContextWeakReference() {
        return contextWeakReference;
    }
}
