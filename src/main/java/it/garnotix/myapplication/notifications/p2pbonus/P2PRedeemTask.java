/*
 * Finishes redeeming a received peer-to-peer recharge once the HTTP call returns. onPostExecute
 * picks a path: if the still-live activity implements P2PBonusRedeemer, processResultsForActivity
 * reports the outcome through its callbacks, otherwise processResults only logs. Both stop at the
 * first failure, checked in the order exception, HTTP status code, non-OK body status. On success
 * both call saveResults, which refreshes the local wallet, stores a temporary transaction plus a
 * record linking it to the recharge, and records a notification. The shared DBManager is closed
 * only after that processing.
 */
package it.garnotix.myapplication.notifications.p2pbonus;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.myapplication.p2p_send.P2PErrorType;
import it.garnotix.myapplication.util.Constants;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

public class P2PRedeemTask extends BaseHttpAsyncTask<P2PDTO> {

    private static final String LOG_TAG = "P2PRedeemTask";

    /**
     * Template for the notification text, read from resources once so saveResults needs no
     * Context; it receives the formatted amount as its single format argument.
     */
    private final String localizedMessage;
    private final DBManager dbManager;

    /**
     * Id of the recharge being redeemed; on a non-OK reply it is parsed with Long.valueOf and
     * written into the response, so it must be a decimal long string.
     */
    private final String rechargeId;

    public P2PRedeemTask(AppCompatActivity activity, String rechargeId) {
        super(activity);

        this.rechargeId = rechargeId;
        this.localizedMessage = activity.getString(R.string.recharge_received);

        // Obtained from the activity up front; saveResults writes nothing and returns null if this
        // is null.
        dbManager = DBManager.getInstance(activity);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<P2PDTO> result) {

        // The context is held weakly, so it may be gone by now; a null reference fails the
        // instanceof check and falls back to the log-only path.
        AppCompatActivity activity = (AppCompatActivity) getContextWeakReference().get();

        if(activity instanceof P2PBonusRedeemer) {
            processResultsForActivity(result,(P2PBonusRedeemer)activity);
        } else {
            processResults(result);
        }

        // Closed after processing because saveResults runs its inserts and lookups on this
        // manager.
        if(null != dbManager) {
            dbManager.closeDB(activity);
        }

        super.onPostExecute(result);
    }

    /**
     * Log-only path: failures go to the log and a null body is ignored without any message, while
     * a success is still saved to the database.
     */
    private void processResults(NetworkTaskResult<P2PDTO> result) {
        if(result.getException() != null) {
            //Exception
            Log.e(LOG_TAG,"Errore: P2PRedeemTask fallito con eccezione: " + result.getException().getMessage());
            return;
        }

        // Here any non-null status code counts as an HTTP failure, including 200; the send task
        // instead lets 200 through to the body.
        if(result.getHttpStatusCode() != null) {
            //HTTP Error
            int statusCode = result.getHttpStatusCode();
            Log.i(LOG_TAG,"P2PRedeemTask failed with http statusCode: " + statusCode);
            return;
        }

        if(result.getResults() != null) {
            // A missing status is treated like OK, so the reply is saved.
            P2PDTO response = result.getResults();

            // ErrorCode
            String errorCode = response.getStatus();

            // P2P failed
            if(errorCode != null && !errorCode.equals(P2PErrorType.OK.getCode())) {
                Log.i(LOG_TAG,"P2PRedeemTask failed with errorCode: " + errorCode);
                return;
            }

            // Success
            saveResults(response);
        }
    }

    /**
     * Each branch ends in exactly one callback, so the redeemer hears back once; a null body
     * becomes an exception callback.
     */
    private void processResultsForActivity(NetworkTaskResult<P2PDTO> result, P2PBonusRedeemer redeemer) {
        if(result.getException() != null) {
            //Exception
            redeemer.P2PRedeemTaskFailedWithException(result.getException());
            return;
        }

        if(result.getHttpStatusCode() != null) {
            //HTTP Error
            int statusCode = result.getHttpStatusCode();
            redeemer.P2PRedeemTaskFailedWithHttpStatusCode(statusCode);
            return;
        }

        if(result.getResults() != null) {
            P2PDTO response = result.getResults();

            // ErrorCode
            String errorCode = response.getStatus();

            // P2P failed
            if(errorCode != null && !errorCode.equals(P2PErrorType.OK.getCode())) {

                // Stamps the failed reply with the recharge id so the redeemer knows which
                // recharge failed; for example rechargeId "42" gives id 42L.
                response.setId(Long.valueOf(rechargeId));
                redeemer.P2PRedeemTaskFailedWithError(response);
                return;
            }

            // Success
            String message = saveResults(response);

            // The message is null when the database manager or the refreshed wallet is missing.
            redeemer.P2PRedeemTaskCompletedWithResult(message);
        } else {
            redeemer.P2PRedeemTaskFailedWithException(new Exception("Response inaspettata: result = null"));
        }
    }

    /**
     * Persists a successful redemption and returns the localized notification text, or null when
     * there is no database manager or no wallet for the account after the refresh.
     */
    private String saveResults(P2PDTO response) {

        if(null == dbManager) {
            return null;
        }

        String serverPacket = response.getDevicePacketV1();
        String cryptedServerPacket = response.getDevicePacketV2();
        String sincroMessage = null;

        // WalletInfo carries the account, new balance, merchant and location that every following
        // write uses.
        WalletInfo walletInfo = response.getWalletInfo();
        int accountNumber = walletInfo.getAccountNumber();
        int newBalance = walletInfo.getBalance();

        // Aggiorniamo intanto il portafoglio
        dbManager.refreshWallet(accountNumber, serverPacket, cryptedServerPacket, newBalance);

        int merchantId = walletInfo.getMerchantId();
        int locationCode = walletInfo.getLocationCode();

        // Determino la data in ms
        Long creationDate = response.getCreationDate();

        // The server creation time is preferred; a null creationDate falls back to
        // System.currentTimeMillis().
        long timestamp = creationDate != null ? creationDate : System.currentTimeMillis();

        // Inserisco la transazione temporanea
        Transazione transazione = new Transazione(-1, accountNumber, SelfBlueTransactionType.RICEZIONE_CREDITO_P2P.getValue(),
                0, timestamp, (long)merchantId,
                0, response.getAmount(), 0L, (long)locationCode,
                0, newBalance, "", cryptedServerPacket, 0L);

        // A result of -1 is treated as a failed insert, and then no linking record is written.
        long transId = dbManager.insertTempTransaction(transazione);

        // Created da una temporary transaction: inserisco il record che li collega
        if(transId != -1){
            // Links the server-side id of the reply, the new local transaction and the sender
            // email from the reply.
            P2PBonusComplementaryRecord p2PBonusComplementaryRecord = new P2PBonusComplementaryRecord(response.getId(),transId,response.getSenderEmail());
            dbManager.insertP2PBonusComplementaryRecord(p2PBonusComplementaryRecord);
        }

        // Fetch del wallet
        Wallet wallet = dbManager.findWalletById(accountNumber);
        // Without a wallet there are no decimals or currency to format the amount, so the
        // notification is skipped and null returned.
        if(null == wallet) {
            return sincroMessage;
        }

        Long firebaseNotificationId = response.getId();

        Long amount = response.getAmount();
        // intValue keeps only the low 32 bits of the amount, so values above Integer.MAX_VALUE
        // would not format as received.
        String amountString = Util.formatToStringAmount(amount.intValue(), wallet.getDecimalPlaces(), wallet.getCurrency());

        sincroMessage = String.format(localizedMessage, amountString);
        // The server id of the reply is passed as the notification id, and the same timestamp used
        // for the transaction is passed as a string.
        FirebaseNotification notification = new FirebaseNotification("", sincroMessage,
                Constants.FIREBASE_TYPE_RICARICA_P2P,
                amount,
                0,
                1,
                wallet.getName(),
                (long) accountNumber,
                String.valueOf(timestamp),
                firebaseNotificationId,
                wallet.getMerchantId());

        // Inserisce la notifica o la aggiorna come già usata
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);

        return sincroMessage;
    }
}
