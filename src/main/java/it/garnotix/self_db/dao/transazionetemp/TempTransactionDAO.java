/*
 * Stores transaction rows in the Transazionetemp table through the caller's SQLiteDatabase. A
 * Transazione model is written in, but rows come back as TransazioneTemp through createFromCursor,
 * which reads columns by the TransazioneTempEntry positions. retainLastTwenty trims the table to
 * the twenty highest Ids. insert does not trim on its own, so the caller decides when to call
 * retainLastTwenty. Lookups filter on Geo_Code and Merchant_id and return the highest Id first.
 */
package it.garnotix.self_db.dao.transazionetemp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;

import java.util.ArrayList;
import java.util.List;

import static it.garnotix.self_db.dao.transazionetemp.TransazioneTempEntry.TABLE_NAME;

public class TempTransactionDAO implements DAO<TransazioneTemp> {

    private final SQLiteDatabase db;

    public TempTransactionDAO(SQLiteDatabase database) {
        db = database;
    }

    @Override
    public void deleteAll() {
        // "1" matches every row, so every row is removed; the next insert then gets Id 1, since Id
        // is a plain INTEGER PRIMARY KEY.
        db.delete(TABLE_NAME, "1", null);
    }

    public long insert(Transazione transazione) {
        ContentValues values = createContentValues(transazione);

        // Returns the new row's Id, or -1 when SQLiteDatabase.insert fails without throwing.
        return db.insert(TABLE_NAME, null, values);
    }

    public void retainLastTwenty() {
        // The subquery picks the 20 highest Ids and every other row is deleted; with Ids 1 to 25
        // it keeps 6 to 25 and deletes 1 to 5, and with 20 rows or fewer nothing is removed.
        String sqlQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID + " NOT IN " +
                " (SELECT " + TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID +
                " FROM " + TABLE_NAME +
                " ORDER BY " + TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID + " DESC" +
                " LIMIT 20" +
                ")";

        // execSQL runs the delete without reporting how many rows were removed.
        db.execSQL(sqlQuery);
    }

    /**
     * Same field-to-column mapping as the main table's DAO, keyed by the TransazioneTempEntry
     * names; Id is left out so SQLite assigns it.
     */
    private ContentValues createContentValues(Transazione t) {
        ContentValues values = new ContentValues();
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID, t.getAccountId());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE, t.getTransactionType());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID, t.getTransactionId());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TIMESTAMP, t.getTimestamp());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MERCHANT_ID, t.getMerchantId());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_CODE, t.getItemCode());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_PRICE, t.getItemPrice());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MACHINE_CODE, t.getMachineId());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_LOCATION_CODE, t.getLocationCode());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_DISCOUNT, t.getDiscount());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_BALANCE, t.getBalance());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE, t.getEncryptedHashCode());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_PACKET, t.getPacket());
        values.put(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_POLICY, t.getPolicy());
        return values;
    }

    /**
     * Same as the TransazioneDAO reader: reads every row, then closes the cursor.
     */
    private ArrayList<TransazioneTemp> cursorToList(Cursor cursor) {
        ArrayList<TransazioneTemp> transazioniList;
        // An empty result still yields an empty list, and the cursor is closed either way.
        int i = cursor.getCount();
        if (i == 0) {
            transazioniList = new ArrayList<>();
        } else {
            transazioniList = new ArrayList<>(i);
            // moveToFirst leaves the before-first position; the loop stops when moveToNext finds
            // no further row.
            cursor.moveToFirst();
            do {
                TransazioneTemp t = createFromCursor(cursor);

                transazioniList.add(t);
            } while (cursor.moveToNext());

        }
        cursor.close();

        return transazioniList;
    }

    @Override
    public TransazioneTemp createFromCursor(Cursor cursor) {
        // Reads by position, so the cursor's columns must follow TransazioneTempEntry order, Id at
        // 0 through Policy at 14.
        int id = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID_ID);
        int accountID = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID_ID);
        int transactionType = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE_ID);
        int transactionId = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID_ID);
        // Timestamp and the other Long locals are boxed from getLong, so none of them is ever
        // null.
        Long timestamp = cursor.getLong(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TIMESTAMP_ID);
        Long merchantId = cursor.getLong(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MERCHANT_ID_ID);
        int itemCode = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_CODE_ID);
        Long itemPrice = cursor.getLong(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_PRICE_ID);
        Long machineCode = cursor.getLong(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MACHINE_CODE_ID);
        Long locationCode = cursor.getLong(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_LOCATION_CODE_ID);
        int discount = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_DISCOUNT_ID);
        int balance = cursor.getInt(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_BALANCE_ID);
        String cryptedHashCode = cursor.getString(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE_ID);
        String packet = cursor.getString(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_PACKET_ID);
        Long policy = cursor.getLong(TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_POLICY_ID);

        return new TransazioneTemp(id, accountID, transactionType, transactionId, timestamp, merchantId, itemCode, itemPrice,
                machineCode, locationCode, discount, balance, cryptedHashCode, packet, policy);
    }

    public List<TransazioneTemp> findAllByLocationCodeAndMerchantId(Long locationCode, Long merchantId) {
        // Highest Id first, so the list starts with the row inserted last; the main table's finder
        // uses ascending order instead.
        String orderBy = TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID + " DESC";
        String selection = TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_LOCATION_CODE + " = ? AND " + TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MERCHANT_ID + " = ?";
        // The values bind to the placeholders in order, location then merchant, as text.
        String[] params = new String[]{String.valueOf(locationCode), String.valueOf(merchantId)};

        // The projection order matches the TransazioneTempEntry positions that createFromCursor
        // reads.
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TIMESTAMP,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MERCHANT_ID,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_CODE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_PRICE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MACHINE_CODE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_LOCATION_CODE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_DISCOUNT,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_BALANCE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_PACKET,
                        TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_POLICY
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
}
