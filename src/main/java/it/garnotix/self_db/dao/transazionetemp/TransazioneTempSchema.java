/*
 * Creates the Transazionetemp table after dropping any existing one, so each call to onCreate
 * leaves an empty table with the TransazioneTempEntry columns in their positional order. The
 * statement is built inside the method and logged at debug level before it runs.
 */
package it.garnotix.self_db.dao.transazionetemp;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static it.garnotix.self_db.dao.transazionetemp.TransazioneTempEntry.TABLE_NAME;

public class TransazioneTempSchema {

    private static final String LOG_TAG = "TransazioneTempSchema";

    public static void onCreate(SQLiteDatabase db) {
        // Dropping first lets the create succeed on an existing table, and it throws away every
        // row kept there.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        // Id INTEGER PRIMARY KEY aliases the row id, which retainLastTwenty and the finder's
        // ordering depend on; the columns follow TransazioneTempEntry positions 0 to 14.
        String sqlCreate = "create table " + TABLE_NAME + " (" +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ID + " INTEGER PRIMARY KEY," +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID + " INTEGER," +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE + " INTEGER," +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID + " INTEGER," +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_TIMESTAMP + " TEXT," +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MERCHANT_ID + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_CODE + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_ITEM_PRICE + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_MACHINE_CODE + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_LOCATION_CODE + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_DISCOUNT + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_BALANCE + " INTEGER, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE + " TEXT, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_PACKET + " TEXT, " +
                TransazioneTempEntry.COLUMN_NAME_TRANSAZIONE_POLICY + " INTEGER " +
                ");";

        Log.d(LOG_TAG, sqlCreate);

        db.execSQL(sqlCreate);
    }
}
