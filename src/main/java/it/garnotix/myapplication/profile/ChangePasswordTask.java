/*
 * Delivers the result of the change-password request back to the ProfileActivity that started it,
 * choosing exactly one of its three callbacks.
 */
package it.garnotix.myapplication.profile;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class ChangePasswordTask extends BaseHttpAsyncTask<ChangePasswordResponseDTO> {

    ChangePasswordTask(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ChangePasswordResponseDTO> result) {
        // The activity is held weakly, so it may already be gone. The cast throws if the task was
        // built with an activity other than ProfileActivity.
        ProfileActivity activity = (ProfileActivity) getContextWeakReference().get();
        if (activity != null) {
            // Checked in this order, so a result with data wins over a status code, which wins
            // over an exception. If all three are null, no callback runs.
            if (result.getResults() != null) {
                activity.changePasswordTaskExecuted(result.getResults());
            } else if (result.getHttpStatusCode() != null) {
                activity.changePasswordTaskStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                activity.changePasswordTaskException(result.getException());
            }
        }
        super.onPostExecute(result);
    }
}
