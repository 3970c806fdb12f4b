/*
 * Exercises DBManager on Robolectric's SQLite: wallets and their fidelity-card change checks,
 * transactions by location and merchant, and temp transactions trimmed to the last twenty with
 * their P2P records. It also covers notifications, pending Stripe and Satispay payments, generic
 * messages, the full wipe, shared-handle closing, the upgrade from schema version 8, and the
 * backup file of access packets. Setup and teardown clear the singletons by reflection, so each
 * test opens its own database. Teardown first waits for queued backup writes. Backup tests restart
 * DBManager, so a new BackupManager reads the file back from the public Documents directory.
 */
package it.garnotix.self_db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import it.garnotix.self_db.backup_on_file.BackupManagerNotInitializedException;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.dao.Database;
import it.garnotix.self_db.dao.transazione.TransazioneSchema;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * Backup file name under the public Documents directory, shared by the tests that write a
     * backup.
     */
    private static final String BACKUP = "/.backupTest";

    private Application app;
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Queued backup writes finish before the database is closed and the singletons are
        // dropped, so none lands while the next test runs.
        flushBackupWrites();
        db.closeDB(app);
        resetSingletons();
    }

    @Test
    public void walletsRoundTripAndFidelityCardRules() {
        // Wallet 7 at location 100 has card status 0; wallet 8 at location 101 has status 1. Both
        // are at merchant 200 with rule values 1 to 7.
        db.insertWallet(wallet(7, 100L, 200L, 0));
        db.insertWallet(wallet(8, 101L, 200L, 1));
        assertEquals(2, db.getAllWallets().size());
        // Lookup takes location first, then merchant.
        assertEquals("W7", db.findWalletByLocAndMid(100L, 200L).getName());
        assertNull(db.findWalletById(9));

        // refreshWallet replaces the two access packets and the balance and leaves decimal places
        // as stored.
        db.refreshWallet(7, "p40new", "p63new", 555);
        Wallet w = db.findWalletById(7);
        assertEquals(555, w.getBalance());
        assertEquals("p40new", w.getAccessPacket40bytes());
        assertEquals("p63new", w.getAccessPacket63bytes());
        assertEquals(Long.valueOf(2), w.getDecimalPlaces());

        // Stored card of wallet 7 is off (0): only the switch to 1 is an activation.
        assertTrue(db.walletFidelityCardNewlyActivated(7, 1));
        assertFalse(db.walletFidelityCardNewlyActivated(7, 0));
        assertFalse(db.walletFidelityCardJustDeactivated(7, 0));
        // Wallet 8 is on.
        assertFalse(db.walletFidelityCardNewlyActivated(8, 1));
        assertTrue(db.walletFidelityCardJustDeactivated(8, 0));
        // Any new value other than 1 counts as switching off an active card: 2 does, just like 0.
        assertTrue(db.walletFidelityCardJustDeactivated(8, 2));

        // Same rules (points aside) are no modification; any rule change is.
        assertFalse(db.walletFidelityCardJustModified(7, 1, 2, 3, 4, 5, 6, 7));
        // Changing the fifth rule from 5 to 99 is not a modification, while changing the sixth
        // from 6 to 60 is.
        assertFalse(db.walletFidelityCardJustModified(7, 1, 2, 3, 4, 99, 6, 7));
        assertTrue(db.walletFidelityCardJustModified(7, 1, 2, 3, 4, 5, 60, 7));
        assertTrue(db.walletFidelityCardJustModified(7, 9, 2, 3, 4, 5, 6, 7));
        // A wallet that is not stored is never reported as modified.
        assertFalse(db.walletFidelityCardJustModified(9, 9, 9, 9, 9, 9, 9, 9));

        // Stores the changed rules with status 1. Afterwards the same values are no longer a
        // change, and wallet 7 counts as active.
        db.refreshWalletFidelityCard(7, 1, 2, 3, 4, 5, 60, 7, 1);
        assertFalse(db.walletFidelityCardJustModified(7, 1, 2, 3, 4, 5, 60, 7));
        assertFalse(db.walletFidelityCardNewlyActivated(7, 1));
        assertTrue(db.walletFidelityCardJustDeactivated(7, 0));
        assertEquals(1, db.findWalletById(7).getStatus());
        // The other wallet is untouched.
        assertEquals(6, db.findWalletById(8).getThreshold());
    }

    @Test
    public void transactionsByLocationAndMerchant() {
        // insertTransaction also writes to the backup, so the backup manager is initialized first.
        db.initializeBackupManager("App", BACKUP);
        assertFalse(db.containsTransactions());
        db.insertTransaction(transaction(100L, 200L, "P1", 1000), 7);
        db.insertTransaction(transaction(100L, 200L, "P2", 2000), 7);
        db.insertTransaction(transaction(101L, 200L, "P3", 3000), 8);

        // P2 is the later one by both insertion and timestamp.
        assertEquals("P2", db.findLastTransactionByLocAndMid(100L, 200L).getPacket());
        List<Transazione> all = db.getAllTransactionsByLocationCodeAndMerchantId(100L, 200L);
        assertEquals(2, all.size());
        // The list is in ascending order, so P1 (timestamp 1000) comes first.
        assertEquals("P1", all.get(0).getPacket());
        assertEquals(1000, all.get(0).getTimestamp());
        assertEquals(Long.valueOf(100), all.get(0).getLocationCode());
        assertTrue(db.containsTransactionWithPacket("P3"));
        assertFalse(db.containsTransactionWithPacket("P4"));

        // The first argument is the wallet id. Only location 100 at merchant 200 is cleared; P3 at
        // location 101 stays.
        db.deleteAllTransactionsByLocationCodeAndMerchantId(7, 100, 200);
        assertTrue(db.getAllTransactionsByLocationCodeAndMerchantId(100L, 200L).isEmpty());
        assertNull(db.findLastTransactionByLocAndMid(100L, 200L));
        assertEquals("P3", db.findLastTransactionByLocAndMid(101L, 200L).getPacket());
        assertTrue(db.containsTransactions());
    }

    @Test
    public void tempTransactionsKeepLastTwentyAndTheirP2PRecords() {
        // 25 temp rows, T0 to T24, with timestamps 0 to 24. The ids returned by insert are kept
        // for the P2P records.
        long[] ids = new long[25];
        for (int i = 0; i < ids.length; i++)
            ids[i] = db.insertTempTransaction(transaction(100L, 200L, "T" + i, i));
        // One more row at location 101, stamped 0 and inserted last.
        db.insertTempTransaction(transaction(101L, 200L, "other", 0));
        db.insertP2PBonusComplementaryRecord(new P2PBonusComplementaryRecord(1, ids[0], "old@mail.it"));
        db.insertP2PBonusComplementaryRecord(new P2PBonusComplementaryRecord(2, ids[24], "new@mail.it"));
        assertEquals("old@mail.it", db.findAssociatedMailByTransactionRecordId((int) ids[0]));
        assertEquals("new@mail.it", db.findAssociatedMailByTransactionRecordId((int) ids[24]));

        // Listed newest first, so T24 leads.
        List<TransazioneTemp> temps = db.getAllTempTransactionsByLocAndMid(100L, 200L);
        assertEquals(25, temps.size());
        assertEquals("T24", temps.get(0).getPacket());

        // 26 rows: the six oldest go, with the P2P record of the first one.
        db.retainLastTwentyTempTransactions();
        temps = db.getAllTempTransactionsByLocAndMid(100L, 200L);
        // The limit counts every temp row, not per location. Of 26 rows, T0 to T5 go and the
        // location-101 row stays despite its timestamp 0, so age follows insertion; T6 is now the
        // oldest.
        assertEquals(19, temps.size());
        assertEquals("T6", temps.get(18).getPacket());
        assertEquals(1, db.getAllTempTransactionsByLocAndMid(101L, 200L).size());
        // Deleting T0 also deleted its P2P record, while T24's record stays.
        assertNull(db.findAssociatedMailByTransactionRecordId((int) ids[0]));
        assertEquals("new@mail.it", db.findAssociatedMailByTransactionRecordId((int) ids[24]));
    }

    @Test
    public void notificationsReadStateUnreadCountAndUsedMerge() {
        // Info notifications are told apart by timestamp only.
        assertTrue(db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("1000", 4, 0L, 0, "drink")));
        // Same timestamp "1000" with a different message is refused as already stored.
        assertFalse(db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("1000", 4, 0L, 0, "again")));
        // A notification with recharge id 55 is stored. Both notifications are unread, so the
        // count is 2.
        assertTrue(db.insertUnknownNotificationOrUpdateNotificationAsUsed(notification("2000", 1, 55L, 0, "A")));
        assertEquals(2, db.countUnreadNotifications());

        // Read state is addressed by recharge id, and setting it back to false counts the
        // notification as unread again.
        db.setNotificationReadState(55L, true);
        assertEquals(1, db.countUnreadNotifications());
        assertEquals(1, db.findNotificationByRechargeId(55L).getRead());
        db.setNotificationReadState(55L, false);
        assertEquals(2, db.countUnreadNotifications());

        // Neither stored nor incoming is used: nothing changes.
        assertFalse(db.insertUnknownNotificationOrUpdateNotificationAsUsed(notification("3000", 1, 55L, 0, "X")));
        // The stored message is kept.
        assertEquals("A", db.findNotificationByRechargeId(55L).getMerchantMessage());

        // A used one is merged over the stored one and the row becomes used.
        assertTrue(db.insertUnknownNotificationOrUpdateNotificationAsUsed(notification("4000", 1, 55L, 1, "B")));
        FirebaseNotification merged = db.findNotificationByRechargeId(55L);
        assertEquals(1, merged.getUsed());
        // The merged text starts with the incoming message and a blank line, then a line ending in
        // ": T", then the stored message. The dated message ends with the same merged text.
        assertTrue(merged.getMerchantMessage().startsWith("B\n\n"));
        assertTrue(merged.getMerchantMessage().endsWith(": T\nA"));
        assertTrue(merged.getDatedMessage().endsWith(": T\n" + merged.getMerchantMessage()));
        // The merge updated the existing row rather than adding a new one.
        assertEquals(2, db.findAllNotifications().size());

        // Marking for wallet 8 leaves the drink notification unused, and marking for 7 sets it;
        // the helper passes 7L to every notification.
        db.setSocialDrinksNotificationsAsUsed(8);
        // The drink notification, timestamp "1000", is listed second.
        assertEquals(0, db.findAllNotifications().get(1).getUsed());
        db.setSocialDrinksNotificationsAsUsed(7);
        List<FirebaseNotification> all = db.findAllNotifications();
        assertEquals("drink", all.get(1).getMerchantMessage());
        assertEquals(1, all.get(1).getUsed());
        // An unknown recharge id gives null.
        assertNull(db.findNotificationByRechargeId(56L));
    }

    @Test
    public void pendingPaymentsAndGenericMessages() {
        // Two Stripe payments for wallet 7 and one for wallet 8. The latest for wallet 7 is pi_2.
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 1, 7, "pi_1", "processing", 500, 1_600_000_000_000L));
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 1, 7, "pi_2", "processing", 700, 1_600_000_001_000L));
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 1, 8, "pi_3", "processing", 900, 1_600_000_002_000L));
        assertEquals(2, db.findAllStripePendingTransactions(7).size());
        assertEquals("pi_2", db.findLastStripePendingTransaction(7).getPaymentId());

        // Updates only wallet 7's latest payment, pi_2.
        db.updateLastStripeTransaction("succeeded", 7);
        db.updateStripeTransactionByRechargeId("pi_1", "failed", 7);
        // pi_3 belongs to wallet 8, so this call with wallet 7 leaves it processing.
        db.updateStripeTransactionByRechargeId("pi_3", "failed", 7);
        List<StripePendingTransaction> stripe = db.findAllStripePendingTransactions(7);
        // Listed oldest first: pi_1, then pi_2.
        assertEquals("failed", stripe.get(0).getPaymentStatus());
        assertEquals("succeeded", stripe.get(1).getPaymentStatus());
        // A status update leaves the amount untouched.
        assertEquals(700, stripe.get(1).getRechargeAmount());
        assertEquals("processing", db.findLastStripePendingTransaction(8).getPaymentStatus());

        // A delete needs the matching wallet, so with 8 as the wallet pi_1 stays.
        db.deleteStripePendingTransactionByPaymentId("pi_1", 8);
        assertEquals(2, db.findAllStripePendingTransactions(7).size());
        db.deleteStripePendingTransactionByPaymentId("pi_1", 7);
        assertEquals("pi_2", db.findAllStripePendingTransactions(7).get(0).getPaymentId());
        assertEquals(1, db.findAllStripePendingTransactions(7).size());

        db.insertSatispayPendingTransaction(7, "ch_1", 300L);
        db.insertSatispayPendingTransaction(7, "ch_2", 400L);
        // Satispay charges follow the same wallet rule: the wrong wallet deletes nothing.
        db.deleteSatispayPendingTransactionByPaymentId("ch_1", 8);
        assertEquals(2, db.findAllSatispayPendingTransactions(7).size());
        db.deleteSatispayPendingTransactionByPaymentId("ch_1", 7L);
        assertEquals("ch_2", db.findAllSatispayPendingTransactions(7).get(0).getChargeId());
        assertEquals(400L, db.findAllSatispayPendingTransactions(7).get(0).getRechargeAmount());
        assertTrue(db.findAllSatispayPendingTransactions(8).isEmpty());

        assertFalse(db.existsGenericMessageById(3));
        assertTrue(db.insertGenericMessage(3));
        assertTrue(db.existsGenericMessageById(3));
        // A second insert of id 3 is refused.
        assertFalse(db.insertGenericMessage(3));
    }

    @Test
    public void deleteAllDataEmptiesEveryTable() {
        db.initializeBackupManager("App", BACKUP);
        db.insertWallet(wallet(7, 100L, 200L, 1));
        db.insertTransaction(transaction(100L, 200L, "P1", 1), 7);
        long tempId = db.insertTempTransaction(transaction(100L, 200L, "P1", 1));
        db.insertP2PBonusComplementaryRecord(new P2PBonusComplementaryRecord(1, tempId, "a@b.it"));
        db.insertUnknownInfoOrSocialDrinksNotificationInDb(notification("1", 4, 0L, 0, "n"));
        db.insertStripePendingTransaction(new StripePendingTransaction(0, 1, 7, "pi", "processing", 1, 1L));
        db.insertSatispayPendingTransaction(7, "ch", 1L);
        db.insertGenericMessage(3);

        // Also removes the P2P record tied to the temp row.
        db.deleteAllData();

        assertTrue(db.getAllWallets().isEmpty());
        assertFalse(db.containsTransactions());
        assertTrue(db.getAllTempTransactionsByLocAndMid(100L, 200L).isEmpty());
        assertNull(db.findAssociatedMailByTransactionRecordId((int) tempId));
        assertTrue(db.findAllNotifications().isEmpty());
        assertTrue(db.findAllStripePendingTransactions(7).isEmpty());
        assertTrue(db.findAllSatispayPendingTransactions(7).isEmpty());
        assertFalse(db.existsGenericMessageById(3));
    }

    @Test
    public void closeDbKeepsTheHandleOpenWhileAnotherUserHoldsIt() {
        // Opens the shared handle directly, adding one user besides the manager.
        SQLiteDatabase handle = Database.getInstance(app).open();
        DBManager second = DBManager.getInstance(app);
        second.closeDB(app);
        // One closeDB does not close the handle while the direct open is still counted.
        assertTrue(handle.isOpen());
        db.getAllWallets();
        db.closeDB(app);
        // The second closeDB leaves no user, and the handle closes.
        assertFalse(handle.isOpen());
        // A later call reopens it.
        db.insertWallet(wallet(7, 100L, 200L, 1));
        assertEquals(1, db.getAllWallets().size());
    }

    @Test
    public void upgradeFromVersionEightKeepsWalletsAndCreatesTempTables() {
        // Builds a version-8 file by hand: the transaction table from its schema, a twelve-column
        // Wallet table and one wallet row, with version 8 set so that opening it runs the upgrade.
        File file = app.getDatabasePath("Database");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        TransazioneSchema.onCreate(old);
        old.execSQL("create table Wallet (Id INTEGER, Name TEXT, Balance INTEGER, Merchant_id INTEGER, Location_Code INTEGER, "
                + "Timestamp TEXT, AccessPacket TEXT, Currency TEXT, DecimalPlaces INTEGER, Country TEXT, UserId INTEGER, ScaleFactor INTEGER)");
        old.execSQL("insert into Wallet values (7, 'W7', 900, 200, 100, 't', 'p40', 'EUR', 2, 'IT', 1, 1)");
        old.setVersion(8);
        old.close();

        // The first access runs the upgrade. The wallet keeps its balance, gets status -1 and a
        // default 63-byte packet text.
        Wallet w = db.findWalletById(7);
        assertEquals(900, w.getBalance());
        assertEquals(-1, w.getStatus());
        assertEquals("Default packet 63 bytes", w.getAccessPacket63bytes());
        // The temp tables exist after the upgrade, and trimming works on them.
        assertTrue(db.insertTempTransaction(transaction(100L, 200L, "T", 1)) > 0);
        db.retainLastTwentyTempTransactions();
        assertEquals(1, db.getAllTempTransactionsByLocAndMid(100L, 200L).size());
    }

    @Test
    public void backupFileIsEncryptedAndReadBackPerWallet() throws Exception {
        try {
            // Reading before initializeBackupManager throws BackupManagerNotInitializedException.
            db.getBackupAccessPackets(7);
            fail("read before initialization");
        } catch (BackupManagerNotInitializedException expected) {
        }
        db.initializeBackupManager("App", BACKUP);
        // A wallet with no packets gives null, not an empty array.
        assertNull(db.getBackupAccessPackets(7));
        db.insertTransaction(transaction(100L, 200L, "AABB", 1234), 7);
        // The second argument, 8, is the wallet the backup files this packet under, although the
        // model carries 7.
        db.insertTransaction(transaction(101L, 200L, "CCDD", 5678), 8);
        // Waits for the queued write before the file is read.
        flushBackupWrites();

        File backup = new File(documents(), BACKUP);
        // ISO-8859-1 maps every byte to one character, so binary content can be searched as text.
        String raw = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("AABB"));
        // Neither the packet nor the field name appears in the file.
        assertFalse(raw.contains("accessPacket"));

        // A fresh start (new BackupManager) reads the packets back from the file.
        restartDbManager();
        db.initializeBackupManager("App", BACKUP);
        // Only wallet 7's packet is returned, with its timestamp.
        CachedTransactionDTO[] packets = db.getBackupAccessPackets(7);
        assertEquals(1, packets.length);
        assertEquals("AABB", packets[0].getAccessPacket());
        assertEquals(1234, packets[0].getTimeStamp());

        db.deleteAllTransactionsByLocationCodeAndMerchantId(7, 100, 200);
        // Deleting the wallet's transactions also drops its packets from the backup.
        assertNull(db.getBackupAccessPackets(7));
        flushBackupWrites();

        // The file now holds wallet 8 only; moved to the old "/.Data<app>" name, it is still
        // found and is replaced by the new name on the next write.
        File oldName = new File(documents(), "/.DataApp");
        assertTrue(backup.renameTo(oldName));
        restartDbManager();
        db.initializeBackupManager("App", BACKUP);
        assertNull(db.getBackupAccessPackets(7));
        assertArrayEquals(new String[]{"CCDD"}, packetsOf(db.getBackupAccessPackets(8)));
        db.insertTransaction(transaction(101L, 200L, "EEFF", 9999), 8);
        flushBackupWrites();
        // The write under the new name removed the file under the old name.
        assertFalse(oldName.exists());
        assertTrue(backup.exists());

        // No packet left: the file is deleted.
        db.deleteAllTransactionsByLocationCodeAndMerchantId(8, 101, 200);
        flushBackupWrites();
        assertFalse(backup.exists());
    }

    @Test
    public void unreadableBackupFileStartsEmptyAndAFailedWriteKeepsTheOldFile() throws Exception {
        File backup = new File(documents(), BACKUP);
        assertTrue(documents().mkdirs() || documents().isDirectory());
        // A file that cannot be read as a backup: the manager starts with no packets instead of
        // failing.
        Files.write(backup.toPath(), "truncated".getBytes(StandardCharsets.UTF_8));
        db.initializeBackupManager("App", BACKUP);
        assertNull(db.getBackupAccessPackets(7));
        db.insertTransaction(transaction(100L, 200L, "AABB", 1234), 7);
        flushBackupWrites();
        restartDbManager();
        db.initializeBackupManager("App", BACKUP);
        // The next write replaced the unreadable file with one that reads back.
        assertArrayEquals(new String[]{"AABB"}, packetsOf(db.getBackupAccessPackets(7)));

        // The new name cannot be written (a folder stands there): the old file keeps its packets.
        File oldName = new File(documents(), "/.DataApp");
        assertTrue(backup.renameTo(oldName));
        // A directory now stands at the backup path, so the write there fails.
        assertTrue(backup.mkdir());
        restartDbManager();
        db.initializeBackupManager("App", BACKUP);
        db.insertTransaction(transaction(100L, 200L, "CCDD", 5678), 7);
        flushBackupWrites();
        assertTrue(oldName.exists());
    }

    // -------- helpers --------- //

    private static Wallet wallet(int id, Long loc, Long mid, int status) {
        // Merchant comes before location in the constructor. Rule values 1 to 7 are followed by
        // the given status.
        return new Wallet(id, "W" + id, 1000, mid, loc, "t", "p40", "p63", "EUR", 2L, "IT", 1L, 1,
                1, 2, 3, 4, 5, 6, 7, status);
    }

    private static Transazione transaction(Long loc, Long mid, String packet, long timestamp) {
        // The model always carries wallet 7; the wallet used for the backup is insertTransaction's
        // second argument.
        return new Transazione(-1, 7, 1, 1, timestamp, mid, 1, 100L, 5L, loc, 0, 900, "hash", packet, 0L);
    }

    private static FirebaseNotification notification(String timestamp, int type, Long rechargeId, int used, String message) {
        return new FirebaseNotification("T", message, type, 10L, 0, used, "M", 7L, timestamp, rechargeId, 200L);
    }

    private static String[] packetsOf(CachedTransactionDTO[] packets) {
        String[] result = new String[packets.length];
        for (int i = 0; i < packets.length; i++)
            result[i] = packets[i].getAccessPacket();
        return result;
    }

    private static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /** BackupManager writes on AsyncTask's serial executor; a task queued after it runs after it. */
    private static void flushBackupWrites() throws InterruptedException {
        // The 10-second bound fails the test instead of hanging it if a write never completes.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void restartDbManager() throws Exception {
        db.closeDB(app);
        // Only DBManager's instance is dropped, so the Database singletons stay and the new
        // manager works on the same database file.
        setStatic(DBManager.class, "instance", null);
        db = DBManager.getInstance(app);
    }

    private static void resetSingletons() throws Exception {
        setStatic(DBManager.class, "instance", null);
        setStatic(Database.class, "instance", null);
        setStatic(Database.class, "dbHelper", null);
    }

    /**
     * Writes a private static field through reflection.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
