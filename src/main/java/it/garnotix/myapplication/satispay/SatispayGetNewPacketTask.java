/*
 * Async request for a new Satispay packet whose String body goes to a weakly held responder, along
 * with the parameters and attempt count given to the constructor. The start is announced to the
 * context only if it implements the responder interface, while results go to the responder passed
 * in, which may be a different object.
 */
package it.garnotix.myapplication.satispay;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

public class SatispayGetNewPacketTask extends BaseHttpAsyncTask<String> {
    private final int attemptsMade;
    private final SatispayGetNewPacketTaskParameters parameters;
    /**
     * Weak, so a pending task does not keep the responder alive; once it is collected, results are
     * dropped.
     */
    private final WeakReference<SatispayGetNewPacketTaskResponder> observerWeakReference;

    public SatispayGetNewPacketTask(
            final Context context,
            final SatispayGetNewPacketTaskParameters parameters,
            final SatispayGetNewPacketTaskResponder responder,
            final int attemptsMade) {
        super(context);
        this.attemptsMade = attemptsMade;
        this.parameters = parameters;
        this.observerWeakReference = new WeakReference<>(responder);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (getContextWeakReference().get() instanceof SatispayGetNewPacketTaskResponder) {
            ((SatispayGetNewPacketTaskResponder) getContextWeakReference().get()).satispayGetNewPacketStarted();
        }
    }

    @Override
    public void onPostExecute(final NetworkTaskResult<String> result) {
        final SatispayGetNewPacketTaskResponder responder = observerWeakReference.get();
        if (responder != null) {
            // Body first, then status code, then exception; with none set, no callback runs. The
            // parameters and attemptsMade are handed back unchanged.
            if (result.getResults() != null) {
                responder.satispayGetNewPacketExecuted(result.getResults(), parameters, attemptsMade);
            } else if (result.getHttpStatusCode() != null) {
                responder.satispayGetNewPacketStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                responder.satispayGetNewPacketException(result.getException());
            }
        }
        super.onPostExecute(result);
    }
}
