/*
 * Routes the result of the delete-account request to its context when that context implements
 * DeleteAccountTaskResponder, choosing one of three callbacks.
 */
package it.garnotix.myapplication.profile;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class DeleteAccountTask extends BaseHttpAsyncTask<DeleteAccountResponseDTO> {

    public DeleteAccountTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<DeleteAccountResponseDTO> response) {

        // instanceof is false for null too. So both a collected reference and a context that does
        // not implement the responder end the method here, with no callback.
        if (!(getContextWeakReference().get() instanceof DeleteAccountTaskResponder)) {
            return;
        }
        DeleteAccountTaskResponder responder =
                (DeleteAccountTaskResponder) getContextWeakReference().get();
        // Result data takes priority, then the HTTP status code, then the exception. When none is
        // set, nothing is called.
        if (response.getResults() != null) {
            responder.deleteAccountTaskExecuted(response.getResults());
        } else if (response.getHttpStatusCode() != null) {
            responder.deleteAccountTaskStatusCode(response.getHttpStatusCode());
        } else if (response.getException() != null) {
            responder.deleteAccountTaskException(response.getException());
        }

    }
}
