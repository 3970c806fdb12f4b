/*
 * Stores, reads and deletes transaction rows in the Transazione table through one SQLiteDatabase
 * supplied by the caller. Rows are written from a Transazione model via createContentValues. They
 * are read back by position through createFromCursor, which both cursorToList and the single-row
 * lookup use. Because reads go by position, every query must return columns in the order the
 * TransazioneEntry indices give, as the explicit projection and SELECT * on the TransazioneSchema
 * table both do. Lookups filter on the Geo_Code and Merchant_id pair, and the class keeps no state
 * besides the database handle.
 */
package it.garnotix.self_db.dao.transazione;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.Transazione;

import java.util.ArrayList;
import java.util.List;

import static it.garnotix.self_db.dao.transazione.TransazioneEntry.*;

public class TransazioneDAO implements DAO<Transazione> {

    private static final String LOG_TAG = "TransazioneDAO";
    /**
     * The caller owns the database; this class never opens or closes it, only the cursors it
     * creates itself.
     */
    private final SQLiteDatabase db;

    public TransazioneDAO(SQLiteDatabase database) {
        db = database;
    }

    @Override
    public void deleteAll() {
        // The where clause "1" is true for every row, so every row is removed; the count that
        // delete returns is ignored.
        db.delete(TABLE_NAME, "1", null);
        try {
            // This throws if the database has no SQLITE_SEQUENCE table, which SQLite creates only
            // once some table uses AUTOINCREMENT; the catch logs that at info level and the row
            // delete above still stands.
            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + TABLE_NAME + "'");
        } catch (Exception ex) {
            Log.i(LOG_TAG, "Errore in deleteAll: " + ex.getMessage());
        }
    }

    public void insert(Transazione transazione) {
        ContentValues values = createContentValues(transazione);

        // No Id is put in the values, so SQLite gives the row one more than the largest Id (1 on
        // an empty table), because Id is INTEGER PRIMARY KEY; the row id or -1 that insert returns
        // is dropped.
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Maps every model field except the id onto its column; getMachineId feeds Machine_code,
     * getLocationCode feeds Geo_Code and getEncryptedHashCode feeds Crypted_Hash_code.
     */
    private ContentValues createContentValues(Transazione t) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID, t.getAccountId());
        values.put(COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE, t.getTransactionType());
        values.put(COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID, t.getTransactionId());
        values.put(COLUMN_NAME_TRANSAZIONE_TIMESTAMP, t.getTimestamp());
        values.put(COLUMN_NAME_TRANSAZIONE_MERCHANT_ID, t.getMerchantId());
        values.put(COLUMN_NAME_TRANSAZIONE_ITEM_CODE, t.getItemCode());
        values.put(COLUMN_NAME_TRANSAZIONE_ITEM_PRICE, t.getItemPrice());
        values.put(COLUMN_NAME_TRANSAZIONE_MACHINE_CODE, t.getMachineId());
        values.put(COLUMN_NAME_TRANSAZIONE_LOCATION_CODE, t.getLocationCode());
        values.put(COLUMN_NAME_TRANSAZIONE_DISCOUNT, t.getDiscount());
        values.put(COLUMN_NAME_TRANSAZIONE_BALANCE, t.getBalance());
        values.put(COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE, t.getEncryptedHashCode());
        values.put(COLUMN_NAME_TRANSAZIONE_PACKET, t.getPacket());
        values.put(COLUMN_NAME_TRANSAZIONE_POLICY, t.getPolicy());
        return values;
    }

    /**
     * Reads every row in cursor order, then closes the cursor.
     */
    private ArrayList<Transazione> cursorToList(Cursor cursor) {
        ArrayList<Transazione> transazioniList;
        // getCount lets the list be sized exactly; with 0 rows an empty list is returned and the
        // cursor is still closed below.
        int i = cursor.getCount();
        if (i == 0) {
            transazioniList = new ArrayList<>();
        } else {
            transazioniList = new ArrayList<>(i);
            // A fresh cursor sits before the first row, so moveToFirst is needed before the first
            // read; the do-while ends when moveToNext finds no further row.
            cursor.moveToFirst();
            do {
                Transazione t = createFromCursor(cursor);
                transazioniList.add(t);
            } while (cursor.moveToNext());

        }
        // Because the cursor is closed here, callers such as findAllByLocationCodeAndMerchantId
        // must not close it or use it afterwards.
        cursor.close();
        return transazioniList;
    }

    @Override
    public Transazione createFromCursor(Cursor cursor) {
        // Reads by column position, not by name, so the cursor must be on a row and list the
        // columns in TransazioneEntry index order, Id at 0 through Policy at 14.
        int id = cursor.getInt(COLUMN_NAME_TRANSAZIONE_ID_ID);
        int accountID = cursor.getInt(COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID_ID);
        int transactionType = cursor.getInt(COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE_ID);
        int transactionId = cursor.getInt(COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID_ID);
        long timestamp = cursor.getLong(COLUMN_NAME_TRANSAZIONE_TIMESTAMP_ID);
        // The Long locals are boxed from primitive getLong results, so they are never null, even
        // when the column holds NULL.
        Long merchantId = cursor.getLong(COLUMN_NAME_TRANSAZIONE_MERCHANT_ID_ID);
        int itemCode = cursor.getInt(COLUMN_NAME_TRANSAZIONE_ITEM_CODE_ID);
        Long itemPrice = cursor.getLong(COLUMN_NAME_TRANSAZIONE_ITEM_PRICE_ID);
        Long machineCode = cursor.getLong(COLUMN_NAME_TRANSAZIONE_MACHINE_CODE_ID);
        Long locationCode = cursor.getLong(COLUMN_NAME_TRANSAZIONE_LOCATION_CODE_ID);
        int discount = cursor.getInt(COLUMN_NAME_TRANSAZIONE_DISCOUNT_ID);
        int balance = cursor.getInt(COLUMN_NAME_TRANSAZIONE_BALANCE_ID);
        String cryptedHashCode = cursor.getString(COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE_ID);
        String packet = cursor.getString(COLUMN_NAME_TRANSAZIONE_PACKET_ID);
        long policy = cursor.getLong(COLUMN_NAME_TRANSAZIONE_POLICY_ID);

        return new Transazione(id, accountID, transactionType, transactionId, timestamp, merchantId, itemCode, itemPrice, machineCode, locationCode, discount, balance, cryptedHashCode, packet, policy);
    }

    public Transazione getLastTransactionByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        Transazione transazione = null;

        // Both values are written into the SQL text as quoted literals; ORDER BY Id DESC returns,
        // for example, Ids 3, 7 and 12 as 12, 7, 3.
        String q = "SELECT * FROM Transazione WHERE Geo_Code='" + locationCode + "' AND Merchant_id='" + merchantId + "' ORDER BY Id DESC";
        // try-with-resources closes the cursor whether the read succeeds or throws.
        try (Cursor cursor = db.rawQuery(q, null)) {
            // rows are sorted newest first, so the first one is the last transaction
            if (cursor.moveToNext()) {
                transazione = createFromCursor(cursor);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers get null both when no row matches
            // and when the query fails.
            e.printStackTrace();
        }
        return transazione;
    }

    public List<Transazione> findAllByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        // Ascending Id returns the lowest Id first, the opposite order to
        // getLastTransactionByLocationCodeAndMerchantId.
        String orderBy = COLUMN_NAME_TRANSAZIONE_ID + " ASC";
        String selection = COLUMN_NAME_TRANSAZIONE_LOCATION_CODE + " = ? AND " + COLUMN_NAME_TRANSAZIONE_MERCHANT_ID + " = ?";
        // The values bind to the ? placeholders in order, location first, then merchant;
        // String.valueOf turns a null Long into the text "null".
        String[] params = new String[]{String.valueOf(locationCode), String.valueOf(merchantId)};

        // The projection lists the columns in the TransazioneEntry index order that
        // createFromCursor reads by.
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{
                        COLUMN_NAME_TRANSAZIONE_ID,
                        COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID,
                        COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE,
                        COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID,
                        COLUMN_NAME_TRANSAZIONE_TIMESTAMP,
                        COLUMN_NAME_TRANSAZIONE_MERCHANT_ID,
                        COLUMN_NAME_TRANSAZIONE_ITEM_CODE,
                        COLUMN_NAME_TRANSAZIONE_ITEM_PRICE,
                        COLUMN_NAME_TRANSAZIONE_MACHINE_CODE,
                        COLUMN_NAME_TRANSAZIONE_LOCATION_CODE,
                        COLUMN_NAME_TRANSAZIONE_DISCOUNT,
                        COLUMN_NAME_TRANSAZIONE_BALANCE,
                        COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE,
                        COLUMN_NAME_TRANSAZIONE_PACKET,
                        COLUMN_NAME_TRANSAZIONE_POLICY
                },
                selection,
                params,
                null,
                null,
                orderBy
        );

        // cursorToList closes the cursor, so this method does not.
        return cursorToList(cursor);
    }

    public void deleteAllByLocationCodeAndMerchantId(int locationCode, int merchantId) {
        try {
            // Failures are logged at debug level and printed but not rethrown, so a failed delete
            // is invisible to the caller.
            db.delete(TABLE_NAME, COLUMN_NAME_TRANSAZIONE_LOCATION_CODE + " = ? AND " + COLUMN_NAME_TRANSAZIONE_MERCHANT_ID + " = ?", new String[]{String.valueOf(locationCode), String.valueOf(merchantId)});
        } catch (Exception ex) {
            Log.d(LOG_TAG, "e.getMessage()" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public boolean containsTransactions() {
        // With a null selection, queryNumEntries counts every row; the result is true when at
        // least one exists.
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME, null) > 0;
    }

    public boolean containsTransactionWithPacket(String packetName) {
        String condition = TransazioneEntry.COLUMN_NAME_TRANSAZIONE_PACKET + " = ?";

        // Counts the rows whose Packet equals packetName exactly; the result is true on one or
        // more matches.
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME, condition, new String[]{String.valueOf(packetName)}) > 0;
    }
}
