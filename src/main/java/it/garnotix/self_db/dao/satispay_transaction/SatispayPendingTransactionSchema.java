/*
 * Builds the DROP and CREATE statements for the pending charge table from the Entry constants.
 * onCreate drops any existing table before creating it, so each call discards the stored rows, and
 * it writes the create statement to the info log. primary_key is INTEGER PRIMARY KEY, so SQLite
 * fills it when an insert omits it.
 */
package it.garnotix.self_db.dao.satispay_transaction;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SatispayPendingTransactionSchema {

    private static final String LOG_TAG = "SatispayPendTransSchema";

    private static final String QUERY_TABLE_DROP =
            "DROP TABLE IF EXISTS " + SatispayPendingTransactionEntry.TABLE_NAME;

    private static final String QUERY_TABLE_CREATE =
            "create table " + SatispayPendingTransactionEntry.TABLE_NAME +
                    " (" +
                    SatispayPendingTransactionEntry.PRIMARY_KEY_COLUMN_NAME + " INTEGER PRIMARY KEY," +
                    SatispayPendingTransactionEntry.WALLET_ID_COLUMN_NAME + " INTEGER," +
                    SatispayPendingTransactionEntry.CHARGE_ID_COLUMN_NAME + " TEXT," +
                    SatispayPendingTransactionEntry.AMOUNT_COLUMN_NAME + " INTEGER" +
                    ");";


    public static void onCreate(SQLiteDatabase db){
        db.execSQL(QUERY_TABLE_DROP);
        Log.i(LOG_TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);
    }
}
