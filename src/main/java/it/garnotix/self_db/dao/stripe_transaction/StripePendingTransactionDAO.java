/*
 * Records payment attempts for each wallet in a local SQLite table and tracks a status string for
 * each attempt. insert stores a full StripePendingTransaction. The update methods change only the
 * status, either on the wallet's newest row by creation date or on the rows with a given payment
 * id. List reads run through cursorToList, while single-row lookups use rawQuery with SELECT * and
 * LIMIT 1 and return null when nothing matches or an error is logged. Every read decodes rows
 * through createFromCursor, which reads columns by the positions defined in
 * StripePendingTransactionEntry.
 */
package it.garnotix.self_db.dao.stripe_transaction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.StripePendingTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StripePendingTransactionDAO implements DAO<StripePendingTransaction> {

    private static final String LOG_TAG = "StripePendTransDAO";

    private final SQLiteDatabase db;

    public StripePendingTransactionDAO(SQLiteDatabase db) {
        this.db = db;
    }

    public void insert(StripePendingTransaction stripePendingTransaction){
        ContentValues contentValues = createContentValues(stripePendingTransaction);

        db.insert(StripePendingTransactionEntry.TABLE_NAME, null, contentValues);
    }

    /**
     * Sets the status on one row. The subquery picks the primary key of the wallet's row with the
     * largest creation date, and LIMIT 1 keeps it to a single key even when rows share that date.
     * A wallet with no rows gives an empty IN list, so nothing changes. The status is bound as a
     * parameter, and the wallet id is embedded as a number.
     */
    public void updateLastStripeTransaction(String paymentStatus, int walletId) {

        String query = " UPDATE " + StripePendingTransactionEntry.TABLE_NAME + " SET " + StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME + " = ?"
                + " WHERE " + StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " IN ( "
                + "SELECT " + StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " FROM " + StripePendingTransactionEntry.TABLE_NAME
                + " WHERE " + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + walletId
                + " ORDER BY " + StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME + " DESC LIMIT 1)";

        this.db.execSQL(query, new Object[]{ paymentStatus });
    }



    /**
     * The array follows the placeholder order: the status for SET first, then the recharge id
     * matched against payment_id. Every row of the wallet with that payment id is updated.
     */
    public void updateStripeTransactionByRechargeId(String rechargeId, String paymentStatus, int walletId) {

        String query = " UPDATE " + StripePendingTransactionEntry.TABLE_NAME + " SET " + StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME + " = ?"
                + " WHERE " + StripePendingTransactionEntry.PAYMENT_ID_COLUMN_NAME + " = ?"
                + " AND " + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + walletId;

        this.db.execSQL(query, new Object[]{ paymentStatus, rechargeId });
    }

    public List<StripePendingTransaction> findAll(int walletId){

        String selection = StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + walletId;

        // The projection order must match the index constants 0 to 6 because createFromCursor
        // reads by position. Rows come back in ascending primary key order.
        Cursor stripePendingTransactionCursor = db.query(
                StripePendingTransactionEntry.TABLE_NAME,
                new String[]{ StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME, StripePendingTransactionEntry.USER_ID_COLUMN_NAME,
                        StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME, StripePendingTransactionEntry.PAYMENT_ID_COLUMN_NAME, StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME,
                        StripePendingTransactionEntry.AMOUNT_COLUMN_NAME, StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME },
                selection, null, null, null, StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " ASC");

        return cursorToList(stripePendingTransactionCursor);
    }

    public List<StripePendingTransaction> findAllFailed(int walletId){

        // Any status other than 'succeeded' counts. Rows with a NULL status are not returned,
        // because != against NULL yields NULL rather than true in SQL.
        String selection = StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME + " != 'succeeded' AND "
                + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " = " + walletId;

        Cursor stripePendingTransactionCursor = db.query(
                StripePendingTransactionEntry.TABLE_NAME,
                new String[]{ StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME, StripePendingTransactionEntry.USER_ID_COLUMN_NAME,
                        StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME, StripePendingTransactionEntry.PAYMENT_ID_COLUMN_NAME, StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME,
                        StripePendingTransactionEntry.AMOUNT_COLUMN_NAME, StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME },
                selection, null, null, null, StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " ASC");

        return cursorToList(stripePendingTransactionCursor);
    }

    public StripePendingTransaction findOldestSucceededStripePendingTransaction(int walletId){

        StripePendingTransaction stripePendingTransaction = null;
        // Ascending creation date with LIMIT 1 picks the wallet's earliest succeeded row. SELECT *
        // returns columns in table-definition order, which matches the index constants.
        String query = "SELECT * FROM " + StripePendingTransactionEntry.TABLE_NAME
                + " WHERE " + StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME + " == 'succeeded'"
                + " AND " + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + walletId
                + " ORDER BY " + StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME + " ASC LIMIT 1";

        // The try-with-resources block closes the cursor on every path. On a fresh cursor,
        // moveToNext moves to the first row and returns false for an empty result, which leaves
        // the result null. An exception is logged and also yields null.
        try (Cursor cursor = this.db.rawQuery(query, null)){
            if (cursor.moveToNext())
                stripePendingTransaction = createFromCursor(cursor);

        }catch (Exception e){
            Log.e(LOG_TAG, "Errore in findOldestSucceededStripePendingTransaction: " + e.getMessage());
        }

        return stripePendingTransaction;
    }

    public StripePendingTransaction findLastStripePendingTransaction(int walletId){

        StripePendingTransaction stripePendingTransaction = null;
        // Sorting by creation date in descending order returns the wallet's most recently created
        // row, whatever its status.
        String query = "SELECT * FROM " + StripePendingTransactionEntry.TABLE_NAME
                + " WHERE " + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + walletId
                + " ORDER BY " + StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME + " DESC LIMIT 1";

        try (Cursor cursor = this.db.rawQuery(query, null)){
            if (cursor.moveToNext())
                stripePendingTransaction = createFromCursor(cursor);

        }catch (Exception e){
            Log.e(LOG_TAG, "Errore in findLastStripePendingTransaction: " + e.getMessage());
        }

        return stripePendingTransaction;
    }

    @Override
    public void deleteAll() {
        this.db.delete(StripePendingTransactionEntry.TABLE_NAME, null, null);

    }

    public void deleteOldFailed(int walletId){
        // The cutoff is one day before now in epoch milliseconds: 24*60*60*1000 = 86,400,000, so
        // with now at 100,000,000 the cutoff is 13,600,000. The product fits in an int before it
        // is subtracted from the long time.
        long yesterday = new Date().getTime() - 24*60*60*1000;
        // Removes the wallet's rows that are not 'succeeded' and were created before the cutoff.
        // NULL statuses are kept because != does not match them.
        String query = "DELETE FROM " + StripePendingTransactionEntry.TABLE_NAME
                + " WHERE " +  StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME + " != 'succeeded' "
                + " AND " +  StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME + " < " + yesterday
                + " AND " + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + walletId;

        this.db.execSQL(query);
    }

    public void deleteByPaymentId(String paymentId, int walletId) {

        // Deletes every row of the wallet with the given payment id, which is bound through the
        // placeholder. When no row matches, the table is left unchanged.
        String query = "DELETE FROM " + StripePendingTransactionEntry.TABLE_NAME
                + " WHERE " + StripePendingTransactionEntry.PAYMENT_ID_COLUMN_NAME + " == ?"
                + " AND " + StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " == " + walletId;

        this.db.execSQL(query, new Object[]{ paymentId });
    }

    private ContentValues createContentValues(StripePendingTransaction stripePendingTransaction) {

        // The primary key is not set, so SQLite assigns it on insert; the other six columns take
        // the model's values.
        ContentValues values = new ContentValues();
        values.put(StripePendingTransactionEntry.USER_ID_COLUMN_NAME, stripePendingTransaction.getUserId());
        values.put(StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME, stripePendingTransaction.getWalletId());
        values.put(StripePendingTransactionEntry.PAYMENT_ID_COLUMN_NAME, stripePendingTransaction.getPaymentId());
        values.put(StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME, stripePendingTransaction.getPaymentStatus());
        values.put(StripePendingTransactionEntry.AMOUNT_COLUMN_NAME, stripePendingTransaction.getRechargeAmount());
        values.put(StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME, stripePendingTransaction.getCreationDate());

        return values;
    }

    private ArrayList<StripePendingTransaction> cursorToList(Cursor cursor) {

        // An empty result closes the cursor and returns a new empty list. Otherwise the list is
        // presized, the cursor is walked from its first row, and it is closed at the end, so the
        // caller cannot reuse it.
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        ArrayList<StripePendingTransaction> stripePendingTransactions = new ArrayList<>(cursor.getCount());

        cursor.moveToFirst();
        do {
            StripePendingTransaction stripePendingTransaction = createFromCursor(cursor);
            stripePendingTransactions.add(stripePendingTransaction);
        } while (cursor.moveToNext());

        cursor.close();

        return stripePendingTransactions;
    }

    @Override
    public StripePendingTransaction createFromCursor(Cursor cursor){


        // Columns are read by position, so the cursor must list them in the order of the index
        // constants; both the list projections and SELECT * do.
        int primaryKey = cursor.getInt(StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_INDEX);
        int userId = cursor.getInt(StripePendingTransactionEntry.USER_ID_COLUMN_INDEX);
        int walletId = cursor.getInt(StripePendingTransactionEntry.WALLET_ID_COLUMN_INDEX);
        String paymentId = cursor.getString(StripePendingTransactionEntry.PAYMENT_ID_COLUMN_INDEX);
        String paymentStatus = cursor.getString(StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_INDEX);
        int rechargeAmount = cursor.getInt(StripePendingTransactionEntry.AMOUNT_COLUMN_INDEX);
        int creationDate = cursor.getInt(StripePendingTransactionEntry.CREATION_DATE_COLUMN_INDEX);

        return new StripePendingTransaction(primaryKey, userId, walletId, paymentId, paymentStatus, rechargeAmount, creationDate);
    }
}
