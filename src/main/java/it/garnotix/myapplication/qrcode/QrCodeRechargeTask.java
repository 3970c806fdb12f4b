/*
 * Maps the recharge request's outcome to one broadcast limited to this app's package, which
 * QrCodeActivity's receiver turns into closing the screen. An exception takes precedence and sends
 * the unexpected action. Otherwise a status code picks one of the QR_CODE_TASK_STATUS actions, and
 * a result with neither is the success case, qrCodeOk, carrying the amount and the response body.
 * Unlike ActivatePolicyMaskTask, super.onPostExecute runs after the broadcast as well.
 */
package it.garnotix.myapplication.qrcode;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class QrCodeRechargeTask extends BaseHttpAsyncTask<String> {

    /**
     * Stored only to be copied into the success broadcast; QrCodeActivity passes an int amount,
     * widened to long.
     */
    private long qrCodeAmount;

    QrCodeRechargeTask(AppCompatActivity activity, long qrCodeAmount) {
        super(activity);
        this.qrCodeAmount = qrCodeAmount;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        QrCodeActivity activity = (QrCodeActivity) getContextWeakReference().get();
        if(activity != null) {
            Intent i;

            // The exception is checked first, so a failed call sends the unexpected action even if
            // a status code is also set.
            if(result.getException() != null) {
                i = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
            } else if(result.getHttpStatusCode() != null) {
                // 400 and 401 share one action; any other unlisted status, for example 404, is
                // reported as unexpected with its code attached.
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
            } else {
                i = new Intent("qrCodeOk");
                // getHttpStatusCode is null in this branch, so the status_code extra holds null.
                i.putExtra("status_code", result.getHttpStatusCode());
                i.putExtra("SELECTED_QR_CODE_AMOUNT", qrCodeAmount);
                i.putExtra("response_body", result.getResults());
            }
            // setPackage limits delivery to receivers inside this app.
            i.setPackage(activity.getPackageName());
            activity.sendBroadcast(i);
        }
        super.onPostExecute(result);
    }
}
