/*
 * Runs the recharge-list request through the base HTTP task and routes the outcome back to the
 * activity that started it. onPostExecute gets that activity from a weak reference and does
 * nothing if it is gone. The cast requires the constructor's context to be a
 * LoyaltyCardRechargesListActivity.
 */
package it.garnotix.myapplication.loyalty_card;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class LoyaltyCardRechargesTask extends BaseHttpAsyncTask<LoyaltyRechargesListResponseDTO> {

    LoyaltyCardRechargesTask(AppCompatActivity context) { super(context); }

    @Override
    protected void onPostExecute(NetworkTaskResult<LoyaltyRechargesListResponseDTO> result) {
        LoyaltyCardRechargesListActivity callerActivity = (LoyaltyCardRechargesListActivity) getContextWeakReference().get();

        if (callerActivity != null) {
            // The three checks are independent, so a result carrying more than one of results,
            // status code or exception triggers more than one callback.
            if (result.getResults() != null) {
                callerActivity.loyaltyCardRechargesTaskSucceeded(result.getResults());
            }

            if (result.getHttpStatusCode() != null) {
                callerActivity.loyaltyCardRechargesTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            }

            if (result.getException() != null) {
                callerActivity.loyaltyCardRechargesTaskFailedWithException(result.getException());
            }
        }
    }

}
