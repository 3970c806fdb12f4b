/*
 * Creates the Transazione table from the TransazioneEntry names, in the column order the DAO reads
 * by position. onCreate drops any existing table first, so each call discards every stored
 * transaction and leaves an empty table.
 */
package it.garnotix.self_db.dao.transazione;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static it.garnotix.self_db.dao.transazione.TransazioneEntry.*;

public class TransazioneSchema {

    private static final String TAG = "TransazioneSchema";

    /**
     * Id as INTEGER PRIMARY KEY becomes the row id; without AUTOINCREMENT, SQLite assigns one more
     * than the largest existing Id, so Ids freed by deleting the top rows can be handed out again.
     */
    private static final String QUERY_TABLE_CREATE =
            "create table " + TABLE_NAME + " (" +
                    COLUMN_NAME_TRANSAZIONE_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID + " INTEGER," +
                    COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE + " INTEGER," +
                    COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID + " INTEGER," +
                    COLUMN_NAME_TRANSAZIONE_TIMESTAMP + " TEXT," +
                    COLUMN_NAME_TRANSAZIONE_MERCHANT_ID + " INTEGER, " +
                    COLUMN_NAME_TRANSAZIONE_ITEM_CODE + " INTEGER, " +
                    COLUMN_NAME_TRANSAZIONE_ITEM_PRICE + " INTEGER, " +
                    COLUMN_NAME_TRANSAZIONE_MACHINE_CODE + " TEXT, " +
                    COLUMN_NAME_TRANSAZIONE_LOCATION_CODE + " TEXT, " +
                    COLUMN_NAME_TRANSAZIONE_DISCOUNT + " INTEGER, " +
                    COLUMN_NAME_TRANSAZIONE_BALANCE + " INTEGER, " +
                    COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE + " TEXT, " +
                    COLUMN_NAME_TRANSAZIONE_PACKET + " TEXT, " +
                    COLUMN_NAME_TRANSAZIONE_POLICY + " INTEGER " +
                    ");";

    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static void onCreate(SQLiteDatabase db) {
        // Dropping first lets the create below succeed even when the table already exists.
        db.execSQL(QUERY_TABLE_DROP);

        // The full create statement goes to the debug log before it runs.
        Log.d(TAG, QUERY_TABLE_CREATE);

        db.execSQL(QUERY_TABLE_CREATE);
    }
}
