/*
 * Stores and reads pending charge records for each wallet in a local SQLite table, each row
 * holding a wallet id, a charge id string and an amount. Writes go through insert, which builds a
 * ContentValues map without a key. Reads build a wallet-filtered query, and cursorToList walks the
 * resulting cursor, passing each row to createFromCursor. Table and column names and positions
 * come from SatispayPendingTransactionEntry, and the positional reads depend on the projection
 * listing the columns in that same order.
 */
package it.garnotix.self_db.dao.satispay_transaction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.SatispayPendingTransaction;

import java.util.ArrayList;
import java.util.List;

public class SatispayPendingTransactionDAO implements DAO<SatispayPendingTransaction> {


    private final SQLiteDatabase db;

    public SatispayPendingTransactionDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * The primary key is left out, so SQLite assigns a value to the INTEGER PRIMARY KEY column.
     */
    public void insert(long walletId, String chargeId, long amount){
        ContentValues contentValues = createContentValues(walletId, chargeId, amount);

        db.insert(SatispayPendingTransactionEntry.TABLE_NAME, null, contentValues);
    }

    public List<SatispayPendingTransaction> findAll(int walletId){

        // The wallet id is written into the filter text as a number, so no selection arguments are
        // passed to the query below.
        String selection = SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + walletId;

        // Columns are projected in the order of the index constants because createFromCursor reads
        // them by position; rows come back in ascending primary key order.
        Cursor satispayPendingTransactionCursor = db.query(
                SatispayPendingTransactionEntry.TABLE_NAME,
                new String[]{ SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME, SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME,
                        SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME, SatispayPendingTransactionEntry.AMOUNT_COLUMN_NAME },
                selection, null, null, null, SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " ASC");

        return cursorToList(satispayPendingTransactionCursor);
    }

    @Override
    public void deleteAll() {
        this.db.delete(SatispayPendingTransactionEntry.TABLE_NAME, null, null);

    }

    /**
     * Removes every row whose charge id and wallet id both match. The charge id is bound through
     * the placeholder, and when no row matches the table is left unchanged.
     */
    public void deleteByChargeId(String chargeId, long walletId) {

        String query = "DELETE FROM " + SatispayPendingTransactionEntry.TABLE_NAME
                + " WHERE " + SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME + " == ?"
                + " AND " + SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + walletId;

        this.db.execSQL(query, new Object[]{ chargeId });
    }

    private ContentValues createContentValues(long walletId, String chargeId, long amount) {

        ContentValues values = new ContentValues();
        values.put(SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME, walletId);
        values.put(SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME, chargeId);
        values.put(SatispayPendingTransactionEntry.AMOUNT_COLUMN_NAME, amount);

        return values;
    }

    private ArrayList<SatispayPendingTransaction> cursorToList(Cursor cursor) {

        // An empty result closes the cursor and returns a new empty list. Otherwise the list is
        // sized to the row count and the cursor is walked from its first row. Both paths close the
        // cursor here, so the caller cannot reuse it.
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        ArrayList<SatispayPendingTransaction> satispayPendingTransactions = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        do {
            SatispayPendingTransaction satispayPendingTransaction = createFromCursor(cursor);
            satispayPendingTransactions.add(satispayPendingTransaction);
        } while (cursor.moveToNext());

        cursor.close();

        return satispayPendingTransactions;
    }

    @Override
    public SatispayPendingTransaction createFromCursor(Cursor cursor){

        int primaryKey = cursor.getInt(SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_INDEX);
        int walletId = cursor.getInt(SatispayPendingTransactionEntry.WALLET_ID_COLUMN_INDEX);
        String chargeId = cursor.getString(SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_INDEX);
        int amount = cursor.getInt(SatispayPendingTransactionEntry.AMOUNT_COLUMN_INDEX);

        return new SatispayPendingTransaction(primaryKey, walletId, chargeId, amount);
    }
}
