/*
 * Turns the outcome of the policy activation request into either a direct callback on
 * QrCodeActivity or a broadcast. When the weakly held context is still a QrCodeActivity, a
 * non-null result goes to activatePolicyMaskTaskSucceeded. Otherwise an HTTP status picks one of
 * the QR_CODE_TASK_STATUS actions, and an exception with no status sends the unexpected action.
 * QrCodeActivity's receiver listens for these actions and closes the activity. Only when none of
 * these applies, or the context is gone or of another type, does the parent's onPostExecute run.
 */
package it.garnotix.myapplication.qrcode;

import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;

import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

class ActivatePolicyMaskTask extends BaseHttpAsyncTask<ActivatePolicyMaskResponseDTO> {

    ActivatePolicyMaskTask(QrCodeActivity activity) {
        super(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<ActivatePolicyMaskResponseDTO> result) {
        Context activity = getContextWeakReference().get();
        Intent i;
        // instanceof is false for a null reference, so a collected activity falls straight through
        // to super.onPostExecute.
        if(activity instanceof QrCodeActivity) {
            // A body is checked before the status code, so a parsed result always takes the
            // success path even if a status is also set.
            if(result.getResults() != null) {
                ((QrCodeActivity) activity).activatePolicyMaskTaskSucceeded(result.getResults());
                // Returning here, as in the two other branches, skips super.onPostExecute; only
                // the fall-through path at the end reaches it.
                return;
            }

            if(result.getHttpStatusCode() != null) {
                // 400 and 401 share one action; any status not listed, for example 404, goes to
                // the unexpected action, still carrying its code in status_code.
                switch (result.getHttpStatusCode()) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        i = new Intent("QR_CODE_TASK_STATUS_400_401");
                        i.putExtra("status_code", result.getHttpStatusCode());
                        break;
                    case HttpURLConnection.HTTP_CONFLICT:
                        i = new Intent("QR_CODE_TASK_STATUS_409");
                        i.putExtra("status_code", result.getHttpStatusCode());
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        i = new Intent("QR_CODE_TASK_STATUS_500");
                        i.putExtra("status_code", result.getHttpStatusCode());
                        break;
                    default:
                        i = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                        i.putExtra("status_code", result.getHttpStatusCode());
                        break;
                }
                activity.sendBroadcast(i);
                return;
            }

            // Reached only without a status code, so this broadcast has no status_code extra.
            if(result.getException() != null) {
                i = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
                activity.sendBroadcast(i);
                return;
            }
        }
        super.onPostExecute(result);
    }
}
