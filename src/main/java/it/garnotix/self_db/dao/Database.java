/*
 * Manages the app's single SQLite database. The first getInstance call creates one shared Database
 * and one static open helper, and open hands out one writable handle, reopening it after it has
 * been closed. The nested helper builds the tables on first creation and enables foreign keys on
 * each connection. On a version change it runs a chain of step migrations from the stored version
 * up to 14. Callers get the Database through getInstance, call open and pass the handle to the
 * DAOs, and call close when done. Every caller of open gets the same object, so close affects all
 * of them.
 */
package it.garnotix.self_db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.garnotix.self_db.dao.generic_message.GenericMessageSchema;
import it.garnotix.self_db.dao.notification.NotificationSchema;
import it.garnotix.self_db.dao.satispay_transaction.SatispayPendingTransactionSchema;
import it.garnotix.self_db.dao.stripe_transaction.StripePendingTransactionSchema;
import it.garnotix.self_db.dao.transazione.TransazioneSchema;
import it.garnotix.self_db.dao.transazionetemp.TransazioneTempSchema;
import it.garnotix.self_db.dao.transazionetemp.p2p.P2PBonusComplementaryRecordSchema;
import it.garnotix.self_db.dao.wallet.WalletSchema;

public class Database
{
    /**
     * Stored in the file; raising it makes the helper call onUpgrade with the old number, so each
     * branch there has to reach any new step.
     */
    private final static int DATABASE_VERSION = 14;

    private static Database instance;
    private static SQLiteOpenHelper dbHelper;

    /**
     * Null until the first open, and kept after close so open can see it is closed and replace it.
     */
    private SQLiteDatabase sqLiteDatabase;

    private static final String LOG_TAG = "Database";
    private static final String DATABASE_NAME = "Database";

    private Database() {}

    /**
     * Synchronized so two threads can't both see null and build two helpers; only the first
     * caller's Context reaches the helper.
     */
    public static synchronized Database getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new Database();
            dbHelper = new SelfBlueDBHelper(context);
        }

        return instance;
    }

    public synchronized SQLiteDatabase open()
    {
        if (sqLiteDatabase == null)
            Log.v(LOG_TAG, "open(), sqLiteDatabase = " + "null");
        else
            Log.v(LOG_TAG, "open(), sqLiteDatabase != null and sqLiteDatabase.isOpen() = " +
                    sqLiteDatabase.isOpen());

        // getWritableDatabase is where the helper runs onCreate for a new file or onUpgrade for an
        // older version, so the first open can do schema work.
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen())
            sqLiteDatabase = dbHelper.getWritableDatabase();    // Open the database for reading and writing

        return sqLiteDatabase;
    }

    public void close()
    {
        if (sqLiteDatabase == null)
            Log.v(LOG_TAG, "close(), sqLiteDatabase = " + "null");
        else
            Log.v(LOG_TAG, "close(), sqLiteDatabase != null and sqLiteDatabase.isOpen() = " +
                    sqLiteDatabase.isOpen());

        // Does nothing beyond logging when open was never called or the handle is already closed.
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen())
            sqLiteDatabase.close();
    }

    // Helper class to manage transactions database
    private static class SelfBlueDBHelper extends SQLiteOpenHelper
    {
        SelfBlueDBHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase)
        {
            Log.d(LOG_TAG, "onCreate");

            // This is the path for a new file: each schema's onCreate builds its table, and no
            // migrate step runs.
            TransazioneSchema.onCreate(sqLiteDatabase);
            WalletSchema.onCreate(sqLiteDatabase);
            NotificationSchema.onCreate(sqLiteDatabase);
            createTransactionTempAndItsComplementarySchemas(sqLiteDatabase);
            StripePendingTransactionSchema.onCreate(sqLiteDatabase);
            SatispayPendingTransactionSchema.onCreate(sqLiteDatabase);
            GenericMessageSchema.onCreate(sqLiteDatabase);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
        {
            Log.d(LOG_TAG, "onUpgrade: " + oldVersion + "-->" + newVersion);

            // Each branch runs the steps from its version up to 14 in order. For example,
            // oldVersion 11 runs 11 to 12, 12 to 13 and 13 to 14. Any version below 8 first runs
            // the version 8 wallet step and then follows the same path as 8.
            if (oldVersion < 8) {
                migrateToVersionEight(sqLiteDatabase);
                migrateFromEightToTen(sqLiteDatabase);
                migrateFromTenToEleven(sqLiteDatabase);
                migrateFromElevenToTwelve(sqLiteDatabase);
                migrateFromTwelveToThirteen(sqLiteDatabase);
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
            else if (oldVersion == 8) {
                migrateFromEightToTen(sqLiteDatabase);
                migrateFromTenToEleven(sqLiteDatabase);
                migrateFromElevenToTwelve(sqLiteDatabase);
                migrateFromTwelveToThirteen(sqLiteDatabase);
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
            else if (oldVersion == 9) {
                // Unlike the path from 8, which drops and recreates the Notification table, this
                // path alters it in place to add merchantId, so stored notifications survive.
                migrateFromNineToTen(sqLiteDatabase);
                migrateFromTenToEleven(sqLiteDatabase);
                migrateFromElevenToTwelve(sqLiteDatabase);
                migrateFromTwelveToThirteen(sqLiteDatabase);
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
            else if (oldVersion == 10) {
                migrateFromTenToEleven(sqLiteDatabase);
                migrateFromElevenToTwelve(sqLiteDatabase);
                migrateFromTwelveToThirteen(sqLiteDatabase);
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
            else if (oldVersion == 11) {
                migrateFromElevenToTwelve(sqLiteDatabase);
                migrateFromTwelveToThirteen(sqLiteDatabase);
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
            else if (oldVersion == 12) {
                migrateFromTwelveToThirteen(sqLiteDatabase);
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
            else if (oldVersion == 13) {
                migrateFromThirteenToFourteen(sqLiteDatabase);
            }
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            // Runs on every connection before onCreate or onUpgrade, because SQLite leaves foreign
            // key checks off unless each connection turns them on.
            db.setForeignKeyConstraintsEnabled(true);
        }

        private void createTransactionTempAndItsComplementarySchemas(SQLiteDatabase sqLiteDatabase) {
            TransazioneTempSchema.onCreate(sqLiteDatabase);
            P2PBonusComplementaryRecordSchema.onCreate(sqLiteDatabase);
        }

        //DB_VERSION_EIGHT
        private void migrateToVersionEight(SQLiteDatabase sqLiteDatabase) {
            Log.i(LOG_TAG, "Migrating to v.8 ");
            WalletSchema.onUpdateToDBVersionEight(sqLiteDatabase);
        }

        //DB_VERSION_TEN
        private void migrateFromEightToTen(SQLiteDatabase sqLiteDatabase) {
            // NotificationSchema.onCreate drops any existing Notification table first, so
            // notifications stored before this step are lost on the path from 8.
            Log.i(LOG_TAG, "Migrating from v.8 to v.10 ");
            NotificationSchema.onCreate(sqLiteDatabase);
            createTransactionTempAndItsComplementarySchemas(sqLiteDatabase);
        }

        //DB_VERSION_TEN
        private void migrateFromNineToTen(SQLiteDatabase sqLiteDatabase) {
            Log.i(LOG_TAG, "Migrating from v.9 to v.10 ");
            NotificationSchema.onUpdateFromNineToTen(sqLiteDatabase);
            // These schemas are created here on the nine path; the eight path creates them in
            // migrateFromEightToTen.
            TransazioneTempSchema.onCreate(sqLiteDatabase);
            P2PBonusComplementaryRecordSchema.onCreate(sqLiteDatabase);
        }

        //DB_VERSION_ELEVEN
        private void migrateFromTenToEleven(SQLiteDatabase sqLiteDatabase) {
            Log.i(LOG_TAG, "Migrating from v.10 to v.11 ");
            WalletSchema.onUpdateToDBVersionEleven(sqLiteDatabase);
        }

        //DB_VERSION_TWELVE
        private void migrateFromElevenToTwelve(SQLiteDatabase sqLiteDatabase) {
            Log.i(LOG_TAG, "Migrating from v.11 to v.12 ");
            // Every table a step creates is also created in onCreate, so new and upgraded files
            // end up with the same set of tables.
            StripePendingTransactionSchema.onCreate(sqLiteDatabase);
        }

        //DB_VERSION_THIRTEEN
        private void migrateFromTwelveToThirteen(SQLiteDatabase sqLiteDatabase) {
            Log.i(LOG_TAG, "Migrating from v.12 to v.13 ");
            GenericMessageSchema.onCreate(sqLiteDatabase);
            SatispayPendingTransactionSchema.onCreate(sqLiteDatabase);
        }

        //DB_VERSION_FOURTEEN
        private void migrateFromThirteenToFourteen(SQLiteDatabase sqLiteDatabase) {
            Log.i(LOG_TAG, "Migrating from v.13 to v.14 ");
            WalletSchema.onUpdateToDBVersionFourteen(sqLiteDatabase);
        }
    }
}
