/*
 * Creates the Wallet table and migrates older copies of it. onCreate drops any existing table and
 * builds all 21 columns in the order of WalletEntry's indices, while the onUpdateToDBVersion
 * methods append columns to an existing table with ALTER TABLE and give old rows a default. ALTER
 * TABLE ADD places a column at the end, so the upgrades must run in version order (eight, then
 * eleven, then fourteen) for an upgraded table to end with the same column order as a fresh one.
 * createFromCursor's positional reads on SELECT * results rely on that order.
 */
package it.garnotix.self_db.dao.wallet;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WalletSchema {

    private static final String TAG = "WalletSchema";

    private static final String QUERY_TABLE_DROP = "DROP TABLE IF EXISTS " + WalletEntry.TABLE_NAME;
    /**
     * Id is a plain INTEGER with no primary key or unique constraint, so the table does not stop
     * two wallets from sharing an Id. No column has a default here, so any column left out of an
     * insert stores NULL.
     */
    private static final String QUERY_TABLE_CREATE =
            "create table " + WalletEntry.TABLE_NAME + " " +
                    "(" +

                    //[0]  - COLUMN_NAME_WALLET_ID_ID
                    WalletEntry.COLUMN_NAME_WALLET_ID + " INTEGER," +
                    //[1]  - COLUMN_NAME_WALLET_NAME_ID
                    WalletEntry.COLUMN_NAME_WALLET_NAME + " TEXT," +
                    //[2]  - COLUMN_NAME_WALLET_BALANCE_ID
                    WalletEntry.COLUMN_NAME_WALLET_BALANCE + " INTEGER, " +
                    //[3]  - COLUMN_NAME_WALLET_MERCHANT_ID_ID
                    WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID + " INTEGER, " +
                    //[4]  - COLUMN_NAME_WALLET_LOCATION_CODE_ID
                    WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE + " INTEGER, " +
                    //[5]  - COLUMN_NAME_WALLET_TIMESTAMP_ID
                    WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP + " TEXT, " +
                    //[6]  - COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES_ID
                    WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES + " TEXT, " +
                    //[7]  - COLUMN_NAME_WALLET_CURRENCY_ID
                    WalletEntry.COLUMN_NAME_WALLET_CURRENCY + " TEXT, " +
                    //[8]  - COLUMN_NAME_WALLET_DECIMAL_ID
                    WalletEntry.COLUMN_NAME_WALLET_DECIMAL + " INTEGER, " +
                    //[9]  - COLUMN_NAME_WALLET_COUNTRY_ID
                    WalletEntry.COLUMN_NAME_WALLET_COUNTRY + " TEXT, " +
                    //[10] - COLUMN_NAME_WALLET_USER_ID_ID
                    WalletEntry.COLUMN_NAME_WALLET_USER_ID + " INTEGER, " +
                    //[11] - COLUMN_NAME_WALLET_SCALE_FACTOR_ID
                    WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR + " INTEGER ," +
                    //[12] - COLUMN_NAME_WALLET_ACCESS_PACKET_ID
                    WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET + " TEXT ," +
                    //[13] - COLUMN_NAME_WALLET_COLLECTION_TYPE_ID
                    WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE + " INTEGER ," +
                    //[14] - COLUMN_NAME_WALLET_RECHARGE_RULE_ID
                    WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE + " INTEGER ," +
                    //[15] - COLUMN_NAME_WALLET_COLLECTION_RULE_ID
                    WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE + " INTEGER ," +
                    //[16] - COLUMN_NAME_WALLET_CURRENCY_UNIT_ID
                    WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT + " INTEGER ," +
                    //[17] - COLUMN_NAME_WALLET_POINTS_ID
                    WalletEntry.COLUMN_NAME_WALLET_POINTS + " INTEGER ," +
                    //[18] - COLUMN_NAME_WALLET_THRESHOLD_ID
                    WalletEntry.COLUMN_NAME_WALLET_THRESHOLD + " INTEGER ," +
                    //[19] - COLUMN_NAME_WALLET_REWARD_ID
                    WalletEntry.COLUMN_NAME_WALLET_REWARD + " INTEGER ," +
                    //[20] - COLUMN_NAME_WALLET_STATUS_ID
                    WalletEntry.COLUMN_NAME_WALLET_STATUS + " INTEGER" +
                    ");";

    /**
     * Dropping first means that calling onCreate on an existing database discards every stored
     * wallet.
     */
    public static void onCreate(SQLiteDatabase db){

        // Delete Wallet table if it already exists for a fresh install.
        db.execSQL(QUERY_TABLE_DROP);
        Log.d(TAG, QUERY_TABLE_CREATE);
        db.execSQL(QUERY_TABLE_CREATE);

    }

/**
 * Rows that exist when this runs get ScaleFactor 1, while new rows get whatever insert writes,
 * because the create statement gives no default. Running this on a table that already has the
 * column fails, because SQLite rejects a duplicate column name.
 */
public static void onUpdateToDBVersionEight(SQLiteDatabase db){
        String QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR + " INTEGER DEFAULT 1";
        Log.d(TAG, "Executing: " + QUERY_COLUMN_ADD );
        db.execSQL(QUERY_COLUMN_ADD);
}

/**
 * Existing rows receive the placeholder text as their 63-byte packet until updateWallet writes a
 * real one, so code that reads this column may see it.
 */
public static void onUpdateToDBVersionEleven(SQLiteDatabase db){
            String QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                    WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET + " TEXT DEFAULT 'Default packet 63 bytes'";
            Log.d(TAG, "Executing: " + QUERY_COLUMN_ADD);
            db.execSQL(QUERY_COLUMN_ADD);
}

/**
 * SQLite's ALTER TABLE adds one column per statement, hence the eight separate statements, and
 * their execution order fixes positions 13 to 20. If one fails midway, the earlier ones stay
 * applied unless the caller wraps the upgrade in a transaction.
 */
public static void onUpdateToDBVersionFourteen(SQLiteDatabase db){
            String QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
            WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_POINTS + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_THRESHOLD + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_REWARD + " INTEGER DEFAULT 0";
            db.execSQL(QUERY_COLUMN_ADD);
            // Status defaults to -1 for existing rows, the same value findStatusByWalletId returns
            // when no wallet is found; the other seven loyalty columns default to 0.
            QUERY_COLUMN_ADD = "ALTER TABLE " + WalletEntry.TABLE_NAME + " ADD " +
                WalletEntry.COLUMN_NAME_WALLET_STATUS + " INTEGER DEFAULT -1";
            db.execSQL(QUERY_COLUMN_ADD);
            }

}
