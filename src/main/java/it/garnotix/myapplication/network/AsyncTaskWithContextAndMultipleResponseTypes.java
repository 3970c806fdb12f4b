/*
 * Base for background HTTP tasks whose parameters carry several response types. It holds the
 * caller's Context only through a weak reference, so an activity can be garbage-collected while
 * the task is still running. Subclasses supply doInBackground and reach the context through
 * getContextWeakReference, whose get() may return null.
 */
package it.garnotix.myapplication.network;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class AsyncTaskWithContextAndMultipleResponseTypes<Results> extends
        AsyncTask<HttpAsyncTaskParametersBuilderWithMultipleResponseTypes, Void,
                NetworkTaskResultsWithMultipleResponseTypes<Results>> {
    private final WeakReference<Context> contextWeakReference;

    /**
     * Package-private, so only classes in the network package can call it when subclassing.
     */
    AsyncTaskWithContextAndMultipleResponseTypes(Context context) {
        super();
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResultsWithMultipleResponseTypes<Results>
                                         networkTaskResult) {
        super.onPostExecute(networkTaskResult);
    }

    protected abstract NetworkTaskResultsWithMultipleResponseTypes<Results>
    doInBackground(HttpAsyncTaskParametersBuilderWithMultipleResponseTypes... args);

    protected WeakReference<Context> getContextWeakReference() {
        return contextWeakReference;
    }
}
