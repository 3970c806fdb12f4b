/*
 * Completes a peer-to-peer credit send once the HTTP call returns. onPostExecute hands the result
 * to the live activity through P2PSender callbacks when it implements that interface, or otherwise
 * only logs it. Failures are checked in the order exception, non-200 HTTP status, non-OK body
 * status. On success saveResults refreshes the local wallet and stores a temporary outgoing
 * transaction linked to the receiver email.
 */
package it.garnotix.myapplication.p2p_send;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.Transazione;

import java.net.HttpURLConnection;

public class P2PSendTask extends BaseHttpAsyncTask<P2PDTO> {

    private static final String LOG_TAG = "P2PSendTask";

    /**
     * Taken from the activity at construction; when null, saveResults writes nothing but the
     * activity still gets its success callback.
     */
    private DBManager dbManager;

    /**
     * Email of the receiver, stored in the linking record after a successful send.
     */
    private String receiverMail;

    /**
     * Package-private, so only code in p2p_send can create a send task.
     */
    P2PSendTask(AppCompatActivity activity, String receiverMail) {
        super(activity);

        this.receiverMail = receiverMail;

        dbManager = DBManager.getInstance(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<P2PDTO> result) {

        // The weakly held context may be cleared; null fails instanceof and the log-only path
        // runs.
        AppCompatActivity activity = (AppCompatActivity) getContextWeakReference().get();

        if(activity instanceof P2PSender) {
            processResultsForActivity(result,(P2PSender)activity);
        } else {
            processResults(result);
        }

        super.onPostExecute(result);
    }

    /**
     * Log-only path used when no P2PSender is attached; a success is still saved, while a null
     * body is dropped silently.
     */
    private void processResults(NetworkTaskResult<P2PDTO> result) {

        Log.w(LOG_TAG,"Warning: l'activity non è instance di P2PSender");

        if(result.getException() != null) {
            //Exception
            Log.e(LOG_TAG,"Errore: Task fallito per un'eccezione: " + result.getException().getMessage());
            return;
        }

        if(result.getHttpStatusCode() != null) {
            //HTTP Error
            int statusCode = result.getHttpStatusCode();

            // A status of 200 is not a failure here, so processing continues to the body.
            if(statusCode != HttpURLConnection.HTTP_OK) {
                Log.i(LOG_TAG,"Task fallito con http status code: " + statusCode);
                return;
            }
        }

        if(result.getResults() != null) {
            P2PDTO response = result.getResults();

            String errorCode = response.getStatus();

            // P2P failed
            if(errorCode != null && !errorCode.equals(P2PErrorType.OK.getCode())) {
                Log.i(LOG_TAG,"Task fallito con errorCode: " + errorCode);
                return;
            }

            // Success
            saveResults(response);
        }
    }

    /**
     * Reports exactly one callback per result; a 200 status code falls through to the body checks.
     */
    private void processResultsForActivity(NetworkTaskResult<P2PDTO> result, P2PSender p2PSender) {

        if(result.getException() != null) {
            //Exception
            p2PSender.taskFailedWithException(result.getException());
            return;
        }

        if(result.getHttpStatusCode() != null) {
            //HTTP Error
            int statusCode = result.getHttpStatusCode();

            if(statusCode != HttpURLConnection.HTTP_OK) {
                p2PSender.connectionFailedWithHttpStatusCode(statusCode);
                return;
            }
        }

        // A null body is reported to the sender as a failure.
        if(result.getResults() != null) {
            P2PDTO response = result.getResults();

            String errorCode = response.getStatus();

            // P2P failed
            if(errorCode != null && !errorCode.equals(P2PErrorType.OK.getCode())) {
                // The whole reply goes to the sender so it can read the error status.
                p2PSender.taskFailedWithError(response);
                return;
            }

            // Success
            saveResults(response);

            // Called after saveResults, so the local wallet and transaction are already written
            // when the activity reacts.
            p2PSender.P2PSendTaskCompletedWithResult(response);
        } else {
            p2PSender.taskFailedWithException(new Exception("Response inaspettata: result = null"));
        }
    }

    /**
     * Same wallet refresh and temporary transaction as the redeem task, but typed as an outgoing
     * P2P credit and returning nothing.
     */
    private void saveResults(P2PDTO response) {

        if(null == dbManager) {
            return;
        }

        String serverPacket = response.getDevicePacketV1();
        String cryptedServerPacket = response.getDevicePacketV2();

        WalletInfo walletInfo = response.getWalletInfo();
        int accountNumber = walletInfo.getAccountNumber();
        int newBalance = walletInfo.getBalance();
        int merchantId = walletInfo.getMerchantId();
        int locationCode = walletInfo.getLocationCode();

        // Aggiorniamo intanto il portafoglio
        dbManager.refreshWallet(accountNumber, serverPacket, cryptedServerPacket, newBalance);

        // Determino la data in ms
        Long creationDate = response.getCreationDate();

        // Prefers the server creation time, falling back to the local clock when it is null.
        long timestamp = creationDate != null ? creationDate : System.currentTimeMillis();

        // Inserisco la transazione temporanea
        Transazione transazione = new Transazione(-1, accountNumber, SelfBlueTransactionType.INVIO_CREDITO_P2P.getValue(),
                0, timestamp, (long)merchantId,
                0, response.getAmount(), 0L, (long)locationCode,
                0, newBalance, "", cryptedServerPacket, 0L);

        // -1 is taken as a failed insert, in which case no linking record is written.
        long transId = dbManager.insertTempTransaction(transazione);

        // Created da una temporary transaction: inserisco il record che li collega
        if(transId != -1){
            // Pairs the record with the receiver mail given here, unlike the redeem task, which
            // takes the sender mail from the response.
            P2PBonusComplementaryRecord p2PBonusComplementaryRecord = new P2PBonusComplementaryRecord(response.getId(),transId, receiverMail);
            dbManager.insertP2PBonusComplementaryRecord(p2PBonusComplementaryRecord);
        }
    }
}
