/*
 * The constructor builds an ordered queue of HTTP tasks covering all wallets, and executeNextTask
 * then runs these tasks one at a time. Each success callback maps the response with Gson, hands it
 * to the responder and posts executeNextTask back to the main looper. The queue holds, in order:
 * at most one backup upload, per-wallet send tasks chosen by the action, one task per
 * StripePendingTransaction, one task per SatispayPendingTransaction, and a final logout for the
 * logout action. Callbacks reach the context only if it implements
 * SendTransactionsManagerResponder. Failure callbacks post no next task, so the queue stops at the
 * first failure.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.myapplication.dto.SatispayGetNewPacketResponseDTO;
import it.garnotix.myapplication.dto.StripeUpdateWalletResponseDTO;
import it.garnotix.myapplication.dto.TransactionsResponseWithRechargeListDTO;
import it.garnotix.myapplication.login.LogoutTask;
import it.garnotix.myapplication.login.LogoutTaskParameters;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTask;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskParameters;
import it.garnotix.myapplication.satispay.SatispayGetNewPacketTaskResponder;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTask;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTaskCallback;
import it.garnotix.myapplication.stripe.StripeUpdateWalletTaskParameters;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Consente di eseguire in maniera asincrona e sequenziale l'invio delle transactions con il backend
 */
public class SendTransactionsManager implements SendTransactionsObserver, StripeUpdateWalletTaskCallback, SatispayGetNewPacketTaskResponder {

    private static final String LOG_TAG = "SendTransactionsManager";

    /**
     * Held weakly so the manager does not keep the context alive; once the reference is cleared,
     * every responder call is skipped.
     */
    private final WeakReference<Context> contextWeakReference;

    /**
     * Single-pass cursor over the map built in the constructor. Its order is the LinkedHashMap
     * insertion order, and each entry is consumed once, so a manager can run its queue only once.
     */
    private final Iterator<Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder>> iterator;
    /**
     * Action of the run, echoed back with the queue start, queue end and failure callbacks.
     */
    private final SendTransactionsTaskAction action;

    /**
     * Handler on the main looper, used to start each following task only after the current
     * callback has returned.
     */
    private final Handler uiHandler;

    /**
     * Ensures onTaskQueueStarted fires once, on the first call that finds a task.
     */
    private boolean queueStarted;

    public SendTransactionsManager(Context context, DBManager dbManager, SendTransactionsTaskFields taskFields){
        uiHandler = new Handler(Looper.getMainLooper());
        queueStarted = false;
        contextWeakReference = new WeakReference<>(context);

        // The action is copied here for the callbacks, while taskFields itself is passed to each
        // SendTransactionsTask.
        action = taskFields.getAction();

        // Preferences
        SharedPreferences preferences = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

        // Wallets ordinati
        LinkedHashSet<Wallet> wallets = sortWallets(dbManager.getAllWallets(), dbManager);

        // Map con task e parameters
        LinkedHashMap<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> tasksAndParametersMap =
                new LinkedHashMap<>();

        // CASO BACKUP TRANSACTIONS TASK
        // Recupero le backup transactions del primo wallet che ne contiene
        if (taskFields.getAction().equals(SendTransactionsTaskAction.SEND_BACKUP_TRANSACTIONS)){
            for (Wallet wallet: wallets){
                CachedTransactionDTO[] backupTransactions =
                        dbManager.getBackupAccessPackets(wallet.getId());
                // A null or empty array means this wallet has no backup, so the search moves on to
                // the next wallet.
                if (backupTransactions != null && backupTransactions.length > 0){
                    Log.d(LOG_TAG, "BackupTransaction contains " + backupTransactions.length + " transactions for walletId " + wallet.getId());
                    Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                            new AbstractMap.SimpleImmutableEntry<>(
                                    new SendBackupTransactionsTask(context, this),
                                    new SendBackupTransactionsTaskParameters(
                                            backupTransactions,
                                            preferences,
                                            wallet));
                    tasksAndParametersMap.put(entry.getKey(), entry.getValue());
                    break;
                }
            }
        }

        // CASI STANDARD DI SEND TRANSACTIONS
        // N.B C'è al massimo un task per ogni wallet
        for (Wallet wallet: wallets){

            // Recupero le transactions per wallet
            List<Transazione> transazioneList = dbManager.getAllTransactionsByLocationCodeAndMerchantId(wallet.getLocationCode(), wallet.getMerchantId());

            // Each branch adds at most one task for this wallet. The break leaves the switch,
            // while the continue in the tapped-notification branches skips straight to the next
            // wallet.
            switch (taskFields.getAction()){

                case PERCENT_PROMOTION_DEACTIVATION:
                case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
                case INVALID_PACKET_FOUND:
                case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
                // These actions sync every wallet, even one whose transaction list is empty.
                case SYNC_ON_APP_OPENING:{
                    // Nel caso di sync esplicito creo un task per ogni wallet, quindi senza scartare alcuno
                    Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                            new AbstractMap.SimpleImmutableEntry<>(
                                    new SendTransactionsTask(context, taskFields, this),
                                    new SendTransactionsTaskParameters(transazioneList, preferences, wallet));
                    tasksAndParametersMap.put(entry.getKey(), entry.getValue());
                    break;
                }

                case SEND_TRANSACTIONS_BEFORE_LOGOUT:{
                    // Nel caso di logout creo un task per ogni wallet, solo nel caso in cui
                    // il wallet contenga transactions da sincronizzare oppure abbia
                    // l'extended access packet di default
                    if (transazioneList.size() > 0 || walletHasDefaultExtendedAccessPacket(wallet)){
                        Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                                new AbstractMap.SimpleImmutableEntry<>(
                                        new SendTransactionsTask(context, taskFields, this),
                                        new SendTransactionsTaskParameters(transazioneList, preferences, wallet));
                        tasksAndParametersMap.put(entry.getKey(), entry.getValue());
                    }
                    break;
                }

                case TAPPED_BONUS_NOTIFICATION:{
                    // Nel caso di sync dalla notifica solo per il wallet di cui è stata tappata la notifica, oppure
                    // nel caso in cui il wallet contenga una transaction non valida
                    TappedBonusNotificationFields fields = (TappedBonusNotificationFields) taskFields;
                    if (fields.getTappedNotificationWalletId() == wallet.getId()){
                        // Ok
                    } else {
                        // Analisi di corruzione
                        if(!walletHasACorruptedTransaction(wallet, dbManager)){
                            continue;
                        }
                    }
                    Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                            new AbstractMap.SimpleImmutableEntry<>(
                                    new SendTransactionsTask(context, taskFields, this),
                                    new SendTransactionsTaskParameters(transazioneList, preferences, wallet));
                    tasksAndParametersMap.put(entry.getKey(), entry.getValue());
                    break;
                }

                case TAPPED_SOCIAL_DRINKS_NOTIFICATION:{
                    // Nel caso di sync dalla notifica solo per il wallet di cui è stata tappata la notifica, oppure
                    // nel caso in cui il wallet contenga una transaction non valida
                    TappedFreeDrinksNotificationFields fields = (TappedFreeDrinksNotificationFields) taskFields;
                    if (fields.getTappedNotificationWalletId() == wallet.getId()){
                        // Ok
                    } else {
                        // Analisi di corruzione
                        if(!walletHasACorruptedTransaction(wallet, dbManager)){
                            continue;
                        }
                    }
                    Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                            new AbstractMap.SimpleImmutableEntry<>(
                                    new SendTransactionsTask(context, taskFields, this),
                                    new SendTransactionsTaskParameters(transazioneList, preferences, wallet));
                    tasksAndParametersMap.put(entry.getKey(), entry.getValue());
                    break;
                }

                // Reached by every action without its own label, including
                // SEND_TRANSACTIONS_FROM_MAIN, SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE and
                // SEND_BACKUP_TRANSACTIONS. A backup run therefore also sends the regular
                // transactions of each wallet that has some.
                default:{
                    // Se il wallet ha transactions da sincronizzare, creo un task
                    if (transazioneList.size() > 0){
                        Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                                new AbstractMap.SimpleImmutableEntry<>(
                                        new SendTransactionsTask(context, taskFields, this),
                                        new SendTransactionsTaskParameters(transazioneList, preferences, wallet));
                        tasksAndParametersMap.put(entry.getKey(), entry.getValue());
                    }
                    break;
                }
            }
        }

        // STRIPE PENDING TRANSACTIONS
        // Per ogni wallet recupero eventuali transactions pending da aggiornare
        // in modo da avere un task per ogni stripe pending transaction
        for (Wallet wallet: wallets){
            List<StripePendingTransaction> stripePendingTransactions =
                    dbManager.findAllStripePendingTransactions(wallet.getId());
            // Token and uid are read from the same preferences for each wallet, so every task
            // receives the same values.
            String accessToken = Util.getStoredAccessToken(preferences);
            String mobileUid = Util.getStoredMobileUid(preferences);
            for (StripePendingTransaction spt: stripePendingTransactions){

                // The pending transaction is given to the task so that the success callback can
                // return it together with the response.
                BaseHttpAsyncTask<String> httpAsyncTask =
                        new StripeUpdateWalletTask(context, spt, this);

                StripeUpdateWalletTaskParameters stripeUpdateWalletTaskParameters =
                new StripeUpdateWalletTaskParameters(
                        accessToken,
                        spt.getPaymentId(),
                        spt.getPaymentStatus(),
                        mobileUid,
                        wallet.getId());

                Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> stripeUpdateWalletTaskEntry =
                        new AbstractMap.SimpleImmutableEntry<>(httpAsyncTask, stripeUpdateWalletTaskParameters);
                tasksAndParametersMap.put(stripeUpdateWalletTaskEntry.getKey(), stripeUpdateWalletTaskEntry.getValue());
            }
        }

        // SATISPAY PENDING TRANSACTIONS
        // Per ogni wallet recupero eventuali transactions pending da aggiornare
        // in modo da avere un task per ogni satispay pending transaction
        for (Wallet wallet: wallets){
            List<SatispayPendingTransaction> satispayPendingTransactions =
                    dbManager.findAllSatispayPendingTransactions(wallet.getId());
            String accessToken = Util.getStoredAccessToken(preferences);
            String mobileUid = Util.getStoredMobileUid(preferences);
            for (SatispayPendingTransaction spt: satispayPendingTransactions){

                SatispayGetNewPacketTaskParameters satispayGetNewPacketTaskParameters =
                        new SatispayGetNewPacketTaskParameters(
                                accessToken,
                                spt.getChargeId(),
                                mobileUid,
                                wallet.getId(),
                                spt.getRechargeAmount());

                // The same parameters object is given to the task and stored as the map value that
                // executeNextTask passes to execute.
                BaseHttpAsyncTask<String> httpAsyncTask =
                        new SatispayGetNewPacketTask(
                                context,
                                satispayGetNewPacketTaskParameters,
                                this,
                                0);

                Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> satispayGetNewPacketTaskEntry =
                        new AbstractMap.SimpleImmutableEntry<>(httpAsyncTask, satispayGetNewPacketTaskParameters);
                tasksAndParametersMap.put(satispayGetNewPacketTaskEntry.getKey(), satispayGetNewPacketTaskEntry.getValue());
            }
        }

        // LOGOUT TASK
        // Va fatto solo se l'azione è legata al SEND_TRANSACTIONS_BEFORE_LOGOUT
        // e deve essere sempre l'ultimo task della lista
        if (taskFields.getAction() == SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT){
            Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                    new AbstractMap.SimpleImmutableEntry<>(
                            new LogoutTask(context),
                            new LogoutTaskParameters(preferences, dbManager));
            tasksAndParametersMap.put(entry.getKey(), entry.getValue());
        }

        // Setup dell'iterator
        Set<Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder>> entrySet = tasksAndParametersMap.entrySet();
        iterator = entrySet.iterator();
    }

    /**
     * I wallet non corrotti vengono messi per primi, seguiti da quelli corrotti
     */
    private LinkedHashSet<Wallet> sortWallets(List<Wallet> apiWallets, DBManager dbManager){
        LinkedHashSet<Wallet> sortedWallets = new LinkedHashSet<>();
        for (Wallet w: apiWallets){
            if (!walletHasACorruptedTransaction(w, dbManager)){
                sortedWallets.add(w);
            }
        }
        for (Wallet w: apiWallets){
            if (walletHasACorruptedTransaction(w, dbManager)){
                sortedWallets.add(w);
            }
        }
        return sortedWallets;
    }

    /**
     * Consente di verificare se il wallet contiene almeno una transaction
     * con un pacchetto di lunghezza diversa da 40 o 63 bytes
     */
    private boolean walletHasACorruptedTransaction(Wallet wallet, DBManager dbManager){

        // Recupero le transactions per wallet
        List<Transazione> transazioneList = dbManager.getAllTransactionsByLocationCodeAndMerchantId(wallet.getLocationCode(), wallet.getMerchantId());
        // Check di "corruzione"
        if (transazioneList.size() > 0){

            for (Transazione f : transazioneList) {
                AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(f.getPacket());
                switch (packetType) {
                    case LENGTH_40_BYTES:
                    case LENGTH_63_BYTES:
                        break;
                    default: {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when the wallet's stored 63-byte packet parses to DEFAULT_PACKET_63_BYTES; the
     * logout case uses it to sync such a wallet even when it has no transactions.
     */
    private boolean walletHasDefaultExtendedAccessPacket(Wallet wallet){
        AccessPacketType packetType = AccessPacketParserBuilder.getPacketType(wallet.getAccessPacket63bytes());
        return packetType.equals(AccessPacketType.DEFAULT_PACKET_63_BYTES);
    }

    /**
     * Synchronized so that a posted call and a direct call cannot take the same entry twice.
     * Example with two tasks: the first call fires onTaskQueueStarted and runs task one; its
     * success posts a second call that runs task two; a third call finds nothing and fires
     * onTaskQueueTerminated. With an empty queue, the first call fires only onTaskQueueTerminated.
     */
    public synchronized void executeNextTask(){
        if (iterator.hasNext()){
            if (!queueStarted){
                queueStarted = true;
                Context c = contextWeakReference.get();
                if (c instanceof SendTransactionsManagerResponder){
                    ((SendTransactionsManagerResponder) c).onTaskQueueStarted(action);
                }
            }
            Map.Entry<BaseHttpAsyncTask<String>, HttpAsyncTaskParametersBuilder> entry =
                    iterator.next();
            // The parameters builder is passed as the single execute argument of the task.
            entry.getKey().execute(entry.getValue());
        } else {
            Context c = contextWeakReference.get();
            if (c instanceof SendTransactionsManagerResponder){
                ((SendTransactionsManagerResponder) c).onTaskQueueTerminated(action);
            }
        }
    }

    // SEND BACKUP TRANSACTIONS TASK

    @Override
    public void sendBackupTransactionsTaskSuccessful(String results) {
        // A body that Gson cannot map is sent down the exception path, which reports a failure and
        // does not advance the queue.
        Log.d(LOG_TAG, "sendBackupTransactionsTaskSuccessful");
        Gson gson = new Gson();
        TransactionsResponseWithRechargeListDTO dto;
        try {
            dto = gson.fromJson(results, TransactionsResponseWithRechargeListDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            sendBackupTransactionsTaskFailedWithException(e);
            return;
        }
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onBackupTransactionsResponseDataAvailable(dto);
        }
        // Task successivo
        uiHandler.post(this::executeNextTask);
    }

    @Override
    public void sendBackupTransactionsTaskFailedWithHttpStatusCode(int statusCode) {
        // Reports the failure with the run's action. No next task is posted, so the queue ends
        // here without onTaskQueueTerminated.
        Log.d(LOG_TAG, "sendBackupTransactionsTaskFailedWithHttpStatusCode: " + statusCode);
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithHttpStatusCode(statusCode, action);
        }
    }

    @Override
    public void sendBackupTransactionsTaskFailedWithException(Exception e) {
        // The backup, StripePendingTransaction and SatispayPendingTransaction failures pass true,
        // while send-transactions failures pass false.
        Log.d(LOG_TAG, "sendBackupTransactionsTaskFailedWithException: " + e.getMessage());
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithException(e, true, action);
        }
    }

    // ON SEND TRANSACTIONS TASK SUCCESSFUL

    @Override
    public void sendTransactionsTaskSuccessful(String results, SendTransactionsTaskFields taskFields) {
        // Hands the mapped response to the responder together with the fields object that the task
        // received when it was created.
        Log.d(LOG_TAG, "sendTransactionsTaskSuccessful()");
        // Deserializzazione
        Gson gson = new Gson();
        TransactionsResponseWithRechargeListDTO dto;
        try {
            dto = gson.fromJson(results, TransactionsResponseWithRechargeListDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping");
            sendTransactionsTaskFailedWithException(e);
            return;
        }
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTransactionsResponseDataAvailable(dto, taskFields);
        }
        // Task successivo
        uiHandler.post(this::executeNextTask);
    }

    @Override
    public void sendTransactionsTaskFailedWithHttpStatusCode(int statusCode) {
        // As with the other failures, the queue stops here because no next task is posted.
        Log.d(LOG_TAG, "sendTransactionsTaskFailedWithHttpStatusCode" + statusCode);
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithHttpStatusCode(statusCode, action);
        }
    }

    @Override
    public void sendTransactionsTaskFailedWithException(Exception e) {
        // Passes false as the flag, unlike the other exception callbacks; the queue stops here.
        Log.e(LOG_TAG, "sendTransactionsTaskFailedWithException: " + e.getMessage());
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithException(e, false, action);
        }
    }

    // ON STRIPE UPDATE WALLET TASK RESULTS AVAILABLE

    @Override
    public void stripeUpdateWalletExecutedSuccessfully(String results, StripePendingTransaction spt) {
        // The StripePendingTransaction that the task was built with comes back here, so the
        // responder can match the response to it.
        Log.d(LOG_TAG, "stripeUpdateWalletExecutedSuccessfully");
        // Deserializzazione
        Gson gson = new Gson();
        StripeUpdateWalletResponseDTO dto;
        try {
            dto = gson.fromJson(results, StripeUpdateWalletResponseDTO.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: fallito mapping della response");
            stripeUpdateWalletFailedWithException(e);
            return;
        }
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onStripePendingTransactionsResponseAvailable(dto, spt);
        }
        // Task successivo
        uiHandler.post(this::executeNextTask);
    }

    @Override
    public void stripeUpdateWalletFailedWithHttpStatusCode(int statusCode) {
        Log.d(LOG_TAG, "stripeUpdateWalletFailedWithHttpStatusCode: " + statusCode);
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithHttpStatusCode(statusCode, action);
        }
    }

    @Override
    public void stripeUpdateWalletFailedWithException(Exception e) {
        Log.d(LOG_TAG, "stripeUpdateWalletFailedWithException: " + e.getMessage());
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithException(e, true, action);
        }
    }

    // ON SATISPAY GET NEW PACKET TASK

    @Override
    public void satispayGetNewPacketStarted() {
        // Nothing to do
    }

    /**
     * Unlike the other success callbacks, mapping happens only when a responder is present;
     * without one, the response is ignored but the queue still advances. A mapping failure goes to
     * satispayGetNewPacketException and stops the queue.
     */
    @Override
    public void satispayGetNewPacketExecuted(String results, SatispayGetNewPacketTaskParameters parameters, int responseStatusCode) {
        Log.d(LOG_TAG, "satispayGetNewPacketExecuted");
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            SatispayGetNewPacketResponseDTO dto;
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<SatispayGetNewPacketResponseDTO>(){}.getType();
                dto = gson.fromJson(results, type);
            } catch (Exception e){
                satispayGetNewPacketException(e);
                return;
            }
            ((SendTransactionsManagerResponder) c)
                    .onSatispayGetNewPacketResponseAvailable(dto, parameters);
        }
        // Task successivo
        uiHandler.post(this::executeNextTask);
    }

    @Override
    public void satispayGetNewPacketStatusCode(int statusCode) {
        // HTTP failures of this task are reported like the others and stop the queue.
        Log.d(LOG_TAG, "satispayGetNewPacketStatusCode: " + statusCode);
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithHttpStatusCode(statusCode, action);
        }
    }

    @Override
    public void satispayGetNewPacketException(Exception e) {
        Log.d(LOG_TAG, "satispayGetNewPacketException: " + e.getMessage());
        Context c = contextWeakReference.get();
        if (c instanceof SendTransactionsManagerResponder) {
            ((SendTransactionsManagerResponder) c)
                    .onTaskFailedWithException(e, true, action);
        }
    }
}
