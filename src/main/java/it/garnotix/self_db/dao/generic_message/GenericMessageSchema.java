/*
 * Builds the GenericMessage table from scratch, first dropping any existing one together with its
 * rows.
 */
package it.garnotix.self_db.dao.generic_message;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GenericMessageSchema
{
    private static final String TAG = "GenericMessageSchema";

    public static void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // Because of this drop, calling onCreate on a database that holds data erases the stored
        // message ids.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + GenericMessageEntry.TABLE_NAME);

        String sql = "create table if not exists " + GenericMessageEntry.TABLE_NAME + " ("
                + GenericMessageEntry.COLUMN_NAME_GENERIC_MESSAGE_PRIMARY_KEY + " INTEGER PRIMARY KEY,"
                + GenericMessageEntry.COLUMN_GENERIC_MESSAGE_ID + " INTEGER);";

        Log.d(TAG, sql);

        sqLiteDatabase.execSQL(sql);
    }
}
