/*
 * Puts the app's SQLite database and the access-packet backup file behind one lazily created,
 * shared object. Each public method takes a handle from db(), wraps it in a new DAO and returns
 * that DAO's result, so no DAO outlives a single call. Transaction inserts and per-wallet
 * transaction deletions also update the backup file through backup(), which skips the file while
 * the BackupManager is not initialized. Callers pair each getInstance with one closeDB, and
 * initializeBackupManager must run before any backup write takes effect.
 */
package it.garnotix.self_db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.backup_on_file.BackupAccessPacketsOperationParameters;
import it.garnotix.self_db.backup_on_file.BackupManager;
import it.garnotix.self_db.backup_on_file.BackupManagerNotInitializedException;
import it.garnotix.self_db.backup_on_file.BackupManagerOperationParameters;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.backup_on_file.DeleteAllAccessPacketsOperationParameters;
import it.garnotix.self_db.backup_on_file.InitOperationParameters;
import it.garnotix.self_db.backup_on_file.ReadAllAccessPacketsOperationParameters;
import it.garnotix.self_db.dao.Database;
import it.garnotix.self_db.dao.generic_message.GenericMessageDAO;
import it.garnotix.self_db.dao.notification.NotificationDAO;
import it.garnotix.self_db.dao.satispay_transaction.SatispayPendingTransactionDAO;
import it.garnotix.self_db.dao.stripe_transaction.StripePendingTransactionDAO;
import it.garnotix.self_db.dao.transazione.TransazioneDAO;
import it.garnotix.self_db.dao.transazionetemp.TempTransactionDAO;
import it.garnotix.self_db.dao.transazionetemp.p2p.P2PBonusComplementaryRecordDAO;
import it.garnotix.self_db.dao.wallet.WalletDAO;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

/**
 * Single entry point to the local database and to the on-file backup of access packets.
 * Every getInstance counts one user and every closeDB releases one; the shared handle is closed
 * only when no user is left, and each call reopens it if needed, so overlapping screens and
 * services do not close it under each other.
 */
public class DBManager {

    private static final String LOG_TAG = "DBManager";
    /**
     * Status value that means an active fidelity card; both status-transition checks compare the
     * stored and the new status against it.
     */
    private static final int FIDELITY_CARD_ACTIVE = 1;

    /**
     * Created on the first getInstance call and kept for the life of the process; the
     * constructor's context is used only then.
     */
    private static DBManager instance;

    private final Database database;
    private final BackupManager backupManager;
    /**
     * Number of getInstance calls not yet matched by closeDB. It is read and written only under
     * the DBManager.class lock, which getInstance takes as a static synchronized method and
     * closeDB takes explicitly.
     */
    private int users = 0;

    @SuppressWarnings("deprecation")
    private DBManager(Context context) {
        // The application context keeps this long-lived singleton from holding on to whichever
        // Activity or Service called getInstance first.
        database = Database.getInstance(context.getApplicationContext());
        // One BackupManager for the whole app: it keeps the cache copy of the backup file.
        backupManager = new BackupManager();
    }

    /**
     * Later calls ignore the context argument and return the same object.
     */
    public static synchronized DBManager getInstance(Context context) {
        if (instance == null)
            instance = new DBManager(context);
        // Counts every call, the first one included. Two screens calling getInstance give 2; one
        // closeDB leaves 1 and the database open, and the second brings it to 0 and closes it.
        instance.users++;
        return instance;
    }

    public void closeDB(Context context) {
        synchronized (DBManager.class) {
            // Keeps the counter from going below zero when closeDB is called more times than
            // getInstance.
            if (users > 0)
                users--;
            Log.d(LOG_TAG, "closeDB, users left: " + users);
            if (users == 0)
                database.close();
        }
    }

    /**
     * No handle is cached in a field; every public method fetches one here.
     */
    private SQLiteDatabase db() {
        return database.open();
    }

    /**
     * Empties every table; the P2P bonus records go with the temp transactions they refer to.
     */
    public void deleteAllData() {
        // One handle is shared by all the DAOs of the wipe. The backup file is not touched here,
        // so its access packets survive this call.
        SQLiteDatabase db = db();
        new TransazioneDAO(db).deleteAll();
        new WalletDAO(db).deleteAll();
        new NotificationDAO(db).deleteAll();
        new TempTransactionDAO(db).deleteAll();
        new StripePendingTransactionDAO(db).deleteAll();
        new SatispayPendingTransactionDAO(db).deleteAll();
        new GenericMessageDAO(db).deleteAll();
    }

    // -------- BACKUP ON FILE --------- //

    public void initializeBackupManager(String safeAppName, String backupFileName) {
        // Initialization goes through the same operation entry point as reads and writes, but it
        // is not wrapped in backup(), so its exceptions reach the caller.
        backupManager.performOperationForWallet(new InitOperationParameters(safeAppName, backupFileName));
    }

    public CachedTransactionDTO[] getBackupAccessPackets(int walletId) {
        // Unlike the writes, this read is not wrapped in backup(): a
        // BackupManagerNotInitializedException raised before initialization propagates to the
        // caller.
        return backupManager.performOperationForWallet(new ReadAllAccessPacketsOperationParameters(walletId));
    }

    // -------- WALLET --------- //

    public List<Wallet> getAllWallets() {
        return new WalletDAO(db()).findAll();
    }

    public Wallet findWalletById(long walletId) {
        return new WalletDAO(db()).findWalletById(walletId);
    }

    public Wallet findWalletByLocAndMid(long locationCode, long merchantId) {
        return new WalletDAO(db()).findWalletByLocAndMid(locationCode, merchantId);
    }

    public void insertWallet(Wallet wallet) {
        new WalletDAO(db()).insert(wallet);
    }

    /**
     * Both access packets and the balance are written together in one DAO update.
     */
    public void refreshWallet(int walletId, String accessPacket40, String accessPacket63, int newBalance) {
        new WalletDAO(db()).updateWallet(walletId, accessPacket40, accessPacket63, newBalance);
    }

    public void refreshWalletFidelityCard(int walletId, int collectionType, int rechargeRule, int collectionRule,
                                          int currencyUnit, int points, int threshold, int reward, int status) {
        // The status is stored here, so the three fidelity-card checks below must run before this
        // call; afterwards the stored values equal the new ones and those checks return false.
        new WalletDAO(db()).updateWalletFidelityCard(walletId, collectionType, rechargeRule, collectionRule,
                currencyUnit, points, threshold, reward, status);
    }

    /**
     * True when the stored card is not active (1) and the new status is.
     */
    public boolean walletFidelityCardNewlyActivated(int walletId, int newStatus) {
        // Stored 0 and new 1 gives true; stored 1 and new 1 gives false, so a repeated activation
        // is reported once only if the status is refreshed in between.
        int oldStatus = new WalletDAO(db()).findStatusByWalletId(walletId);
        return oldStatus != FIDELITY_CARD_ACTIVE && newStatus == FIDELITY_CARD_ACTIVE;
    }

    /**
     * True when the stored card is active (1) and the new status is not.
     */
    public boolean walletFidelityCardJustDeactivated(int walletId, int newStatus) {
        // Stored 1 and new 2 gives true; stored 0 and new 2 gives false.
        int oldStatus = new WalletDAO(db()).findStatusByWalletId(walletId);
        return oldStatus == FIDELITY_CARD_ACTIVE && newStatus != FIDELITY_CARD_ACTIVE;
    }

    /**
     * True when one of the card's rules differs from the stored wallet. Points are not compared:
     * they change with every use, not when the card is modified. False for an unknown wallet.
     */
    public boolean walletFidelityCardJustModified(int walletId, int collectionType, int rechargeRule, int collectionRule,
                                                  int currencyUnit, int points, int threshold, int reward) {
        // The lookup goes through findWalletById, so it uses the same handle path as the other
        // wallet reads.
        Wallet wallet = findWalletById(walletId);
        if (wallet == null)
            return false;
        // A stored threshold of 10 with 12 passed in returns true even when every other rule
        // matches.
        return wallet.getCollectionType() != collectionType
                || wallet.getRechargeRule() != rechargeRule
                || wallet.getCollectionRule() != collectionRule
                || wallet.getCurrencyUnit() != currencyUnit
                || wallet.getThreshold() != threshold
                || wallet.getReward() != reward;
    }

    // -------- TRANSACTIONS --------- //

    /**
     * Stores the transaction and also writes its access packet to the backup file.
     */
    public void insertTransaction(Transazione transazione, int walletId) {
        // The row is inserted first; if the backup step is skipped because the manager is not
        // initialized, the row stays and only the file misses this packet.
        new TransazioneDAO(db()).insert(transazione);
        // The packet and timestamp come from the transaction itself; the wallet id is passed
        // separately because the file is organized by wallet.
        backup(new BackupAccessPacketsOperationParameters(walletId, transazione.getPacket(), transazione.getTimestamp()));
    }

    public Transazione findLastTransactionByLocAndMid(Long locationCode, Long merchantId) {
        return new TransazioneDAO(db()).getLastTransactionByLocationCodeAndMerchantId(locationCode, merchantId);
    }

    public List<Transazione> getAllTransactionsByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        return new TransazioneDAO(db()).findAllByLocationCodeAndMerchantId(locationCode, merchantId);
    }

    /**
     * Deletes the wallet's transactions and also its access packets in the backup file.
     */
    public void deleteAllTransactionsByLocationCodeAndMerchantId(int walletId, int locationCode, int merchantId) {
        // Rows are selected by location code and merchant id while the file entries are selected
        // by wallet id, so the caller must pass ids that belong to the same wallet.
        new TransazioneDAO(db()).deleteAllByLocationCodeAndMerchantId(locationCode, merchantId);
        backup(new DeleteAllAccessPacketsOperationParameters(walletId));
    }

    /**
     * MainActivity syncs on opening before it initializes the backup manager: until then the
     * backup file is left as it is.
     */
    private void backup(BackupManagerOperationParameters parameters) {
        // Only the not-initialized case is caught and logged; any other exception from the backup
        // manager reaches the caller after the database change has already happened.
        try {
            backupManager.performOperationForWallet(parameters);
        } catch (BackupManagerNotInitializedException e) {
            Log.e(LOG_TAG, "Backup file not updated: " + e.getMessage());
        }
    }

    public boolean containsTransactions() {
        return new TransazioneDAO(db()).containsTransactions();
    }

    public boolean containsTransactionWithPacket(String packet) {
        return new TransazioneDAO(db()).containsTransactionWithPacket(packet);
    }

    // -------- TEMP TRANSACTIONS --------- //

    public long insertTempTransaction(Transazione transazione) {
        // Takes a Transazione although the read methods return TransazioneTemp; the returned long
        // is whatever the DAO insert reports.
        return new TempTransactionDAO(db()).insert(transazione);
    }

    public List<TransazioneTemp> getAllTempTransactionsByLocAndMid(Long locationCode, Long merchantId) {
        return new TempTransactionDAO(db()).findAllByLocationCodeAndMerchantId(locationCode, merchantId);
    }

    public void retainLastTwentyTempTransactions() {
        // Which rows count as the last twenty is decided entirely by the DAO.
        new TempTransactionDAO(db()).retainLastTwenty();
    }

    public void insertP2PBonusComplementaryRecord(P2PBonusComplementaryRecord record) {
        // P2P bonus records live in the temp-transaction package and are not emptied directly by
        // deleteAllData.
        new P2PBonusComplementaryRecordDAO(db()).insert(record);
    }

    public String findAssociatedMailByTransactionRecordId(long transactionRecordId) {
        return new P2PBonusComplementaryRecordDAO(db()).findPairedMailByTransactionRecordId(transactionRecordId);
    }

    // -------- NOTIFICATIONS --------- //

    public List<FirebaseNotification> findAllNotifications() {
        return new NotificationDAO(db()).findAll();
    }

    public int countUnreadNotifications() {
        return new NotificationDAO(db()).countUnreadNotifications();
    }

    public FirebaseNotification findNotificationByRechargeId(Long rechargeId) {
        return new NotificationDAO(db()).getNotificationByRechargeId(rechargeId);
    }

    public boolean insertUnknownInfoOrSocialDrinksNotificationInDb(FirebaseNotification notification) {
        // The DAO's boolean result is passed back unchanged.
        return new NotificationDAO(db()).insertUnknownInfoNotification(notification);
    }

    public boolean insertUnknownNotificationOrUpdateNotificationAsUsed(FirebaseNotification notification) {
        // The DAO's boolean result is passed back unchanged.
        return new NotificationDAO(db()).insertOrUpdateNotificationAsUsed(notification);
    }

    public void setNotificationReadState(Long rechargeId, boolean read) {
        new NotificationDAO(db()).setNotificationReadState(rechargeId, read);
    }

    public void setSocialDrinksNotificationsAsUsed(int walletId) {
        // Every notification update here is scoped to the given wallet id.
        new NotificationDAO(db()).setAsUsedFreeDrinksNotificationsForWallet(walletId);
    }

    // -------- GENERIC MESSAGES --------- //

    public boolean existsGenericMessageById(int messageId) {
        return new GenericMessageDAO(db()).existsByMessageId(messageId);
    }

    public boolean insertGenericMessage(int messageId) {
        // The DAO's boolean result is passed back unchanged.
        return new GenericMessageDAO(db()).insertGenericMessage(messageId);
    }

    // -------- STRIPE --------- //

    public void insertStripePendingTransaction(StripePendingTransaction stripePendingTransaction) {
        new StripePendingTransactionDAO(db()).insert(stripePendingTransaction);
    }

    public List<StripePendingTransaction> findAllStripePendingTransactions(int walletId) {
        // Every Stripe query takes the wallet id, so pending payments of different wallets never
        // mix.
        return new StripePendingTransactionDAO(db()).findAll(walletId);
    }

    public StripePendingTransaction findLastStripePendingTransaction(int walletId) {
        return new StripePendingTransactionDAO(db()).findLastStripePendingTransaction(walletId);
    }

    public void updateLastStripeTransaction(String paymentStatus, int walletId) {
        // The DAO decides which row is the last one for the wallet.
        new StripePendingTransactionDAO(db()).updateLastStripeTransaction(paymentStatus, walletId);
    }

    public void updateStripeTransactionByRechargeId(String rechargeId, String paymentStatus, int walletId) {
        new StripePendingTransactionDAO(db()).updateStripeTransactionByRechargeId(rechargeId, paymentStatus, walletId);
    }

    public void deleteStripePendingTransactionByPaymentId(String paymentId, int walletId) {
        new StripePendingTransactionDAO(db()).deleteByPaymentId(paymentId, walletId);
    }

    // -------- SATISPAY --------- //

    public void insertSatispayPendingTransaction(int walletId, String chargeId, long amount) {
        // Takes the separate fields, not a model object, unlike the Stripe insert.
        new SatispayPendingTransactionDAO(db()).insert(walletId, chargeId, amount);
    }

    public List<SatispayPendingTransaction> findAllSatispayPendingTransactions(int walletId) {
        return new SatispayPendingTransactionDAO(db()).findAll(walletId);
    }

    public void deleteSatispayPendingTransactionByPaymentId(String chargeId, long walletId) {
        // The wallet id is a long here but an int in the insert and find methods; an int value
        // widens to long without loss.
        new SatispayPendingTransactionDAO(db()).deleteByChargeId(chargeId, walletId);
    }
}
