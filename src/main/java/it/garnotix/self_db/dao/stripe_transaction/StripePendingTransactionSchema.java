/*
 * Builds the DROP and CREATE statements for the pending payment table from the Entry constants and
 * runs them in onCreate. The drop runs first, so each call discards the existing table and its
 * rows before recreating it empty, and the create statement is written to the info log.
 * primary_key is INTEGER PRIMARY KEY, filled by SQLite when an insert omits it. creation_date is
 * an INTEGER column that the DAO compares against millisecond cutoffs.
 */
package it.garnotix.self_db.dao.stripe_transaction;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StripePendingTransactionSchema {

    private static final String LOG_TAG = "StripePendTransSchema";

    private static final String QUERY_TABLE_DROP =
            "DROP TABLE IF EXISTS " + StripePendingTransactionEntry.TABLE_NAME;

    private static final String QUERY_TABLE_CREATE =
            "create table " + StripePendingTransactionEntry.TABLE_NAME +
                    " (" +
                    StripePendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " INTEGER PRIMARY KEY," +
                    StripePendingTransactionEntry.USER_ID_COLUMN_NAME + " INTEGER," +
                    StripePendingTransactionEntry.WALLET_ID_COLUMN_NAME + " INTEGER," +
                    StripePendingTransactionEntry.PAYMENT_ID_COLUMN_NAME + " TEXT," +
                    StripePendingTransactionEntry.PAYMENT_STATUS_COLUMN_NAME + " TEXT," +
                    StripePendingTransactionEntry.AMOUNT_COLUMN_NAME + " INTEGER, " +
                    StripePendingTransactionEntry.CREATION_DATE_COLUMN_NAME + " INTEGER " +
                    ");";


    public static void onCreate(SQLiteDatabase db){
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
