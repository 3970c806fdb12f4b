/*
 * Builds the P2PBonusComplementaryRecord table from scratch; any existing table is dropped first,
 * so its rows are lost whenever onCreate runs.
 */
package it.garnotix.self_db.dao.transazionetemp.p2p;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class P2PBonusComplementaryRecordSchema {

    private static final String LOG_TAG = "TransazioneTempSchema";

    public static void onCreate(SQLiteDatabase db){
        // Delete table if it already exists for a fresh install.
        db.execSQL("DROP TABLE IF EXISTS " + P2PBonusComplementaryRecordEntry.TABLE_NAME);

        // Create P2PBonusComplementaryRecord table
        String QUERY_TABLE_CREATE = "create table " + P2PBonusComplementaryRecordEntry.TABLE_NAME + " " +
                "(" +
                P2PBonusComplementaryRecordEntry.RECHARGE_ID_COLUMN_NAME + " INTEGER," +
                P2PBonusComplementaryRecordEntry.PAIRED_MAIL_COLUMN_NAME + " TEXT, " +
                P2PBonusComplementaryRecordEntry.TRANSACTION_RECORD_ID_COLUMN_NAME + " INTEGER PRIMARY KEY REFERENCES Transazionetemp(Id) ON DELETE CASCADE" +
                ");";
        Log.d(LOG_TAG, QUERY_TABLE_CREATE);
        // transactionRecordId is the primary key, which allows one row per transaction record. It
        // references Transazionetemp(Id), so deleting that row also deletes this one when SQLite
        // foreign-key enforcement is on.
        db.execSQL(QUERY_TABLE_CREATE);
    }

}
