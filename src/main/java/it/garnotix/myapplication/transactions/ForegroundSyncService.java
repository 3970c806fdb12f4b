/*
 * Runs as a started foreground service that pushes locally stored transactions to the server
 * through a SendTransactionsManager. It stops itself once that manager reports that its queue has
 * finished. onCreate opens the database, shows the ongoing notification and builds the
 * connectivity monitor. onStartCommand enables the monitor and starts a periodic loop on a
 * Handler, and each network that becomes available requests a single send. Two fields act as
 * shared flags: handler is non-null once scheduling has begun, and sendTransactionsManager is
 * non-null while a send is in progress, so an overlapping request is dropped rather than queued.
 */
package it.garnotix.myapplication.transactions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dto.RechargeResponse;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.WalletInfo;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.SelfBlueForegroundService;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;

import java.util.Date;
import java.util.List;

/**
 * Servizio in foreground che invia le transazioni al server periodicamente (ogni 15 minuti)
 * e ad ogni ripristino della connessione internet.
 * Mentre il servizio è in esecuzione viene mostrata una notifica.
 * Termina al completamento della coda di invio.
 */
public class ForegroundSyncService extends Service implements
        SendTransactionsManagerResponder, SelfBlueForegroundService {

    private static final String LOG_TAG = "ForegroundSyncService";
    /**
     * A zero delay still goes through the Handler, so the runnable runs on a later pass of the
     * looper rather than inside sendTransactions.
     */
    private static final long FIRST_TASK_DELAY = 0; //in millisecondi.
    /**
     * 15 * 60 * 1000 = 900000 ms between one periodic send and the next.
     */
    private static final long INTERVAL_BETWEEN_TASKS = 15 * 60 * 1000; //in millisecondi.

    /**
     * Stays null until the first sendTransactions call, and is set back to null only when the
     * queue terminates. Its non-null state is what stops a second periodic loop from starting.
     */
    private Handler handler = null;
    /**
     * Non-null exactly while a send is running. Each failure callback and the termination callback
     * reset it to null, which allows the next send to start.
     */
    private SendTransactionsManager sendTransactionsManager = null;
    private DBManager dbManager;
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;
    /**
     * Stores the promotion expiry written in onTransactionsResponseDataAvailable.
     */
    private SharedPreferences preferences;

    /**
     * All setup waits for onCreate; the constructor only logs.
     */
    public ForegroundSyncService() {
        Log.i(LOG_TAG, "Service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database and its backup manager are prepared before any send, because every
        // responder callback below writes through dbManager.
        dbManager = DBManager.getInstance(this);
        dbManager.initializeBackupManager(Util.createSafeAppNameWithProductFlavor(this), Util.getBackupFileName(this));

        Intent notificationIntent = new Intent(this, LoginActivity.class);
        // Tapping the ongoing notification opens LoginActivity.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Notification channels exist only from Android O onward. On earlier versions the builder
        // still receives the channel id, but no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(TransactionsUtil.getNotificationChannelId(this), name, importance);
            mChannel.setDescription(TransactionsUtil.getNotificationReadableDescription(this));
            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        Notification notification = new NotificationCompat.Builder(this, TransactionsUtil.getNotificationChannelId(this))
                .setSmallIcon(R.drawable.icon_notification_bar)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(TransactionsUtil.getNotificationReadableDescription(this))
                .setContentIntent(pendingIntent)
                .setChannelId(TransactionsUtil.getNotificationChannelId(this))
                .build();

        // The service must be in the foreground with this notification before any work is
        // scheduled. terminateService later removes both the notification and its channel.
        startForeground(TransactionsUtil.NOTIFICATION_ID, notification);
        // The monitor is only built here; its callback is registered in onStartCommand.
        internetConnectivityMonitor = new ForegroundServiceInternetConnectivityMonitor(this);
        preferences = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(LOG_TAG, "onStartCommand()");
        // The connectivity callback is enabled before the first send, so a network that becomes
        // available from now on triggers sendTransactions(false).
        internetConnectivityMonitor.enableCallback();
        // true starts the periodic loop. A repeated start command finds handler already set and
        // schedules nothing new.
        sendTransactions(true);
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so the null intent a restart may deliver is harmless.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(LOG_TAG, "onTaskRemoved()");

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy()");
        // Any exception from disabling the callback is only logged, so the database below is still
        // closed.
        try  {
            internetConnectivityMonitor.disableCallback();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in internetConnectivityMonitor.disableCallback() " + e.getMessage());
        }

        dbManager.closeDB(ForegroundSyncService.this);
        super.onDestroy();
    }

    /**
     * Stops the service: stopForeground(true) removes the notification, the channel is deleted on
     * Android O and later, and stopSelf ends the started state. That last step leads to onDestroy,
     * which unregisters the monitor and closes the database.
     */
    private void terminateService() {
        // Disattiviamo il servizio foreground.
        stopForeground(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Eliminiamo il canale di notifica.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(TransactionsUtil.getNotificationChannelId(this));
        }

        // Chiamiamo stopSelf() per rimuovere il servizio dalla lista dei servizi avviati.
        stopSelf();
    }

    /**
     * Example: the first onStartCommand calls this with true while handler is null, which creates
     * the handler and posts the periodic runnable. A later call with true finds handler set and
     * does nothing. A connectivity call with false creates the handler if needed and posts a
     * one-time send, unless a manager is already active. A connectivity call before any start
     * command creates the handler, so the following periodic request schedules nothing.
     */
    private void sendTransactions(boolean isPeriodicUpdate) {
        if (handler == null || !isPeriodicUpdate) {
            if(handler == null) {
                Log.i(LOG_TAG, "Creazione nuovo handler");
                handler = new Handler();
            }
            // A send already in progress causes this request to be discarded, not deferred.
            if (sendTransactionsManager != null) {
                Log.i(LOG_TAG, "Invio transazioni già in corso");
            } else {
                Log.i(LOG_TAG, "Nuovo invio transazioni");
                if(isPeriodicUpdate){
                    handler.postDelayed(new PeriodicSendTransactionsRunnable(), FIRST_TASK_DELAY);
                } else {
                    handler.postDelayed(new OneTimeSendTransactionsRunnable(), FIRST_TASK_DELAY);
                }
            }
        }
    }

    // Gestione pubblicazione ricariche in sospeso

    @Override
    public void onSatispayGetNewPacketResponseAvailable(SatispayGetNewPacketResponseDTO responseDTO, SatispayGetNewPacketTaskParameters taskFields) {
        // Any status other than "OK" is handled as an error, and its error code decides whether
        // the pending Satispay charge is kept or deleted.
        if(responseDTO.getStatus().equals("OK")) {
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna status OK");
            satispayGetNewPacketTaskSuccessful(responseDTO.getDevicePacketV1(),
                    responseDTO.getDevicePacketV2(), responseDTO.getWalletInfo(), taskFields);
        } else {
            Integer errorCode = responseDTO.getError();
            Log.d(LOG_TAG, "SatispayGetNewPacket ritorna error code" + errorCode);
            satispayGetNewPacketTaskExecutedWithErrorCode(errorCode, taskFields);
        }
    }

    @Override
    public void onStripePendingTransactionsResponseAvailable(StripeUpdateWalletResponseDTO responseDTO, StripePendingTransaction pendingTransaction) {

        // On OK, the pending Stripe record is removed, the wallet is refreshed and a temporary
        // transaction is stored. For error codes 103 and 108 the record stays in the database;
        // every other error code deletes it, and the method then returns without touching the
        // wallet.
        if(responseDTO.getStatus().equals("OK")) {
            //cancellazione dalla lista pending transactions, in quanto la pubblicazione è andata a buon fine.
            dbManager.deleteStripePendingTransactionByPaymentId(pendingTransaction.getPaymentId(), pendingTransaction.getWalletId());
        } else {
            //in caso di errori, va valutato caso per caso.
            int errorCode = responseDTO.getError();
            switch (errorCode) {
                case 103:
                    //Utente che ha superato l'importo massimo di ricarica nel mese. Non si devono
                    //cancellare le pending transaction.
                    break;
                case 108:
                    //Neanche in questo caso si cancellano le pending transaction.
                    break;
                default:
                    dbManager.deleteStripePendingTransactionByPaymentId(pendingTransaction.getPaymentId(), pendingTransaction.getWalletId());
            }
        }

        //la risposta ha un errore, quindi interrompiamo l'esecuzione.
        if(!responseDTO.getStatus().equals("OK")) {
            return;
        }

        // The wallet packets and balance are replaced with the server's values before the
        // transaction is built from the same wallet info.
        dbManager.refreshWallet(responseDTO.getWalletInfo().getAccountNumber(),
                responseDTO.getDevicePacketV1(),
                responseDTO.getDevicePacketV2(),
                responseDTO.getWalletInfo().getBalance());

        Transazione transaction;

        Date currentDate = new Date();

        double creditPurchased = pendingTransaction.getRechargeAmount();
        // The amount is converted into hundredths and the cast drops any fraction; a recharge of
        // 12.50 becomes 1250.
        long rechargeAmount = (long) (creditPurchased *(Math.pow(10,2)));

        transaction = new Transazione(
                -1,
                responseDTO.getWalletInfo().getAccountNumber(),
                SelfBlueTransactionType.RICARICA_BRAINTREE.getValue(),
                0,
                currentDate.getTime(),
                (long) responseDTO.getWalletInfo().getMerchantId(),
                0,
                rechargeAmount,
                0L,
                (long)responseDTO.getWalletInfo().getLocationCode(),
                0,
                responseDTO.getWalletInfo().getBalance(),
                "",
                responseDTO.getDevicePacketV2(),
                0);

        // As in the Satispay branch, the recharge is saved as a temporary transaction so that a
        // later send can publish it.
        dbManager.insertTempTransaction(transaction);
    }

    // Gestione della lista transazioni
    @Override
    public void onTransactionsResponseDataAvailable(final TransactionsResponseWithRechargeListDTO transactionsResponse,
                                                    SendTransactionsTaskFields fieldsToRebuildAfterCrash) {
        Log.d(LOG_TAG, "onTransactionsResponseDataAvailable");

        // Wallet id, location and merchant come from the server response, not from the local
        // database.
        final int id_wallet = transactionsResponse.getWalletInfo().getAccountNumber();
        final int idVendingLocation = transactionsResponse.getWalletInfo().getLocationCode();
        final int idMerchant = transactionsResponse.getWalletInfo().getMerchantId();

        Log.d(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId: " + idVendingLocation + "->" + idMerchant);

        // Local transactions for this wallet, location and merchant are cleared before the wallet
        // is refreshed with the server's new packets and balance.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(id_wallet, idVendingLocation, idMerchant);

        final String nuovoPacchettoHex = transactionsResponse.getDevicePacketV1();
        final String nuovoPacchettoV2Hex = transactionsResponse.getDevicePacketV2();
        final int nuovoCredito = transactionsResponse.getWalletInfo().getBalance();
        dbManager.refreshWallet(id_wallet, nuovoPacchettoHex, nuovoPacchettoV2Hex, nuovoCredito);

        // Se la risposta contiene delle ricariche, le gestiamo.
        List<RechargeResponse> rechargeResponseList = transactionsResponse.getRechargeResponseList();
        if(rechargeResponseList != null && !rechargeResponseList.isEmpty()) {
            // Recharges are processed only for a non-empty list, and only after the wallet refresh
            // above.
            TransactionsUtil.manageRechargeResponseList(ForegroundSyncService.this, dbManager, transactionsResponse, 0, false);
        }

        // Se il nuovo pacchetto inizia con una sequenza di 0xFF, resettiamo i dati dell'app
        // in modo che possa ripartire da zero.
        if(nuovoPacchettoHex.startsWith("FFFFFFFFFFFFFFFFFFFF")) {
            // The reset happens after the database updates above, and the early return skips the
            // promotion handling below.
            Util.resetApplicationData(this, dbManager);
            return;
        }

        // Controlliamo se c'è un periodo di promozione attiva. Se sì, allora aggiorniamo la data
        // di validità della promozione. Se no, annulliamo qualsiasi promozione precedentemente
        // memorizzata nelle SharedPreferences.
        Long endPromotion = transactionsResponse.getEndPromotion();
        SharedPreferences.Editor editor = preferences.edit();
        if(endPromotion == null) {
            Util.storeSocialDrinksExpirationTime(editor, id_wallet, null);
        } else {
            // The value is scaled by 1000, so 1700000000 becomes 1700000000000. endPromotion
            // unboxes to long, so the product is computed in long arithmetic and does not overflow
            // int.
            Util.storeSocialDrinksExpirationTime(editor, id_wallet,1000 * endPromotion);
        }
    }

    /**
     * Backup transactions are never expected here, so reaching this callback is only logged and
     * nothing else changes.
     */
    @Override
    public void onBackupTransactionsResponseDataAvailable(TransactionsResponseWithRechargeListDTO transactionsResponse) {
        // Il ForegroundSyncService non invia transazioni di backup.
        Log.e(LOG_TAG, "Errore: ForegroundSyncService invia transazioni di backup!");
    }

    @Override
    public void onTaskQueueStarted(SendTransactionsTaskAction actionInProgress) {
        // non serve gestire il messaggio in questo caso
    }

    @Override
    public void onTaskFailedWithHttpStatusCode(int statusCode, SendTransactionsTaskAction actionInProgress) {
        // Clearing the manager lets the next periodic tick or network event start a new send. The
        // handler and the periodic loop remain, so the service keeps running.
        Log.e(LOG_TAG, "onTaskFailedWithHttpStatusCode: " + statusCode);
        sendTransactionsManager = null;
    }

    @Override
    public void onTaskFailedWithException(Exception exception, boolean fatalError, SendTransactionsTaskAction actionInProgress) {
        // Handled like an HTTP failure; the fatalError flag does not change what happens here.
        Log.e(LOG_TAG, "onTaskFailedWithException: " + exception.getMessage());
        sendTransactionsManager = null;
    }

    @Override
    public void onTaskQueueTerminated(SendTransactionsTaskAction actionInProgress) {
        Log.d(LOG_TAG, "onTaskQueueTerminated");
        // Only a terminated queue stops the service; failures leave it running for the next
        // attempt. Setting handler to null also means a later periodic request would start a fresh
        // loop.
        sendTransactionsManager = null;
        // The scheduled periodic runnable is removed with the handler, so nothing runs after the
        // service stops.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        terminateService();
    }

    /**
     * Turns each network availability event into a one-time send without starting the periodic
     * loop.
     */
    private class ForegroundServiceInternetConnectivityMonitor extends NetworkUtils.InternetConnectivityMonitor {

        private ForegroundServiceInternetConnectivityMonitor(Context context) {
            super(context);
        }

        @Override
        public void onAvailable(Network network) {
            sendTransactions(false);
        }
    }

    /**
     * Each tick performs the same check-and-start as a one-time send, then re-posts itself 900000
     * ms later. removeCallbacksAndMessages(null) in onTaskQueueTerminated cancels any repost that
     * is still pending.
     */
    private class PeriodicSendTransactionsRunnable implements Runnable {

        @Override
        public void run() {
            // The same send as a one-off: one still in progress (e.g. started by connectivity) is
            // left to finish alone.
            new OneTimeSendTransactionsRunnable().run();
            // onTaskQueueTerminated sets handler to null; this check stops rescheduling once that
            // has happened.
            if(handler != null) {
                handler.postDelayed(new PeriodicSendTransactionsRunnable(), INTERVAL_BETWEEN_TASKS);
            }

        }
    }

    private class OneTimeSendTransactionsRunnable implements Runnable {

        @Override
        public void run() {
            // sendTransactions schedules this when no manager is active; another send may have
            // started one since.
            if (sendTransactionsManager != null)
                return;
            // The foreground-specific task fields are passed to the manager for this send.
            SendTransactionsTaskFields sendTransactionsTaskFields = new SendTransactionsFromForegroundTaskFields();
            // The service itself is passed in as the responder, so the callbacks above receive the
            // manager's results. Assigning the field also marks a send as in progress.
            sendTransactionsManager = new SendTransactionsManager(ForegroundSyncService.this, dbManager, sendTransactionsTaskFields);
            // Only the first task is started here, and the manager stays set until a failure or
            // termination callback clears it.
            sendTransactionsManager.executeNextTask();
        }
    }

    // Gestione delle pubblicazioni SATISPAY

    private void satispayGetNewPacketTaskSuccessful(
            String devicePacketStringHexComplete,
            String devicePacketV2,
            WalletInfo walletInfo,
            SatispayGetNewPacketTaskParameters parameters) {

        // Packet id, balance, merchant and location are all taken from the wallet info the server
        // returned.
        int selfBluePacketId = walletInfo.getAccountNumber();
        int currentCredit = walletInfo.getBalance();
        long merchantId = walletInfo.getMerchantId();
        long locationCode = walletInfo.getLocationCode();

        // The wallet is refreshed first, so the transaction below records the server's new balance
        // and packet.
        dbManager.refreshWallet(selfBluePacketId, devicePacketStringHexComplete,
                devicePacketV2, currentCredit);

        /* Costruiamo il nostro object Transazione relativo alla transazione. */
        Transazione transazione;
        Date currentDate = new Date();

        // The recharge amount comes from the task parameters rather than from the response.
        transazione = new Transazione(
                -1,
                selfBluePacketId,
                SelfBlueTransactionType.RICARICA_SATISPAY.getValue(),
                0,
                currentDate.getTime(),
                merchantId,
                0,
                parameters.getAmount(),
                0L,
                locationCode,
                0,
                currentCredit,
                "",
                devicePacketV2,
                0);

        /* Salviamo l'oggetto Transazione nel database, in modo che
        possa essere successivamente pubblicato. */
        dbManager.insertTempTransaction(transazione);

        //cancellazione dalla lista pending transactions, in quanto la pubblicazione è andata a buon fine.
        dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), walletInfo.getAccountNumber());
    }

    /**
     * Error codes 103, 108 and 115 only log and keep the pending charge. Codes 112, 113, 116 and
     * 117, and any other code, delete it, so later sends no longer retry that charge ID.
     */
    private void satispayGetNewPacketTaskExecutedWithErrorCode(Integer errorCode, SatispayGetNewPacketTaskParameters parameters) {
        switch (errorCode) {
            case 103:
                //TODO - mostrare messaggio utente.
                Log.e(LOG_TAG, "Errore: superato importo massimo di ricarica (103)");
                break;
            case 108:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con account sloggato (108)");
                break;
            case 112:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con errore di pagamento su server Satispay (112)");

                /* Invalidiamo il charge ID. */
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                break;
            case 113:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay con charge ID non trovato (113)");

                /* Invalidiamo il charge ID. */
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                break;
            case 115:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay created (115)");
                break;
            case 116:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay duplicata (116)");

                /* Invalidiamo il charge ID. */
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                break;
            case 117:
                Log.e(LOG_TAG, "Errore: tentato accredito ricarica Satispay annullata (117)");

                /* Invalidiamo il charge ID. */
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
                break;
            default:
                Log.e(LOG_TAG, "Errore: SatispayCheckoutTask ritorna un error code IMPREVISTO" + errorCode);

                /* Invalidiamo il charge ID. */
                dbManager.deleteSatispayPendingTransactionByPaymentId(parameters.getAnnotatedChargeId(), parameters.getWalletId());
        }
    }
}
