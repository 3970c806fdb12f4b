/*
 * Lets overlapping tasks share one non-cancelable progress dialog by counting them. The first show
 * creates the dialog, and the dialog is dismissed when the matching number of dismiss calls brings
 * the count back to zero. The message is chosen from the action of the first request.
 * destroyTransactionsProgressDialog closes the dialog regardless of the count and leaves the
 * counter unchanged.
 */
package it.garnotix.myapplication.transactions;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.Dialogs;
import it.garnotix.myapplication.dialogs_util.ProgressDialogPrimaryColor;

public class MultipleProgressDialogManager {

    private ProgressDialogPrimaryColor progressDialog;
    /**
     * Number of shows not yet matched by a dismiss; the dialog is created only when this is 0.
     */
    private int taskCounter = 0;

    public void showProgressDialog(AppCompatActivity appCompatActivity, SendTransactionsTaskAction actionInProgress) {
        String loadingMessage = null;
        // A request that arrives while the count is above zero only increments it, so its message
        // is never shown.
        if(taskCounter == 0) {
            if(actionInProgress != null) {
                // Only these two actions get a message; any other action, or a null action, passes
                // a null message to the dialog.
                switch (actionInProgress) {
                    case INVALID_PACKET_FOUND:
                        loadingMessage = appCompatActivity.getString(R.string.updating_to_get_synched_packet_warning);
                        break;
                    case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                        loadingMessage = appCompatActivity.getString(R.string.free_drinks_finished_need_sync_warning);
                        break;
                }
            }
            //TODO - bisogna sincronizzarlo con sendTransactionsManager

            progressDialog = Dialogs.showProgressCancelableFalse(loadingMessage, appCompatActivity, null);
        }
        taskCounter++;
    }

    public void dismissSendTransactionsProgressDialog() {
        // Example: two shows bring the count to 2. The first dismiss leaves 1 and the dialog
        // stays; the second leaves 0 and the dialog is dismissed. Further dismisses cannot push
        // the count below 0.
        if(taskCounter > 0) taskCounter--;
        if(taskCounter == 0 && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sets the reference to null, so a later show creates a new dialog only if taskCounter is 0 at
     * that time.
     */
    public void destroyTransactionsProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
