/*
 * Creates the Notification table after wiping any existing one, and can add the merchantId column
 * to an older table in place. The create statement lists the columns in the order that the
 * NotificationEntry position constants expect, with merchantId last.
 */
package it.garnotix.self_db.dao.notification;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NotificationSchema
{
    private static final String TAG = "NotificationSchema";

    public static void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // Because of this drop, any path that calls onCreate on an existing file erases its stored
        // notifications.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + NotificationEntry.TABLE_NAME);

        String sql = "create table if not exists " + NotificationEntry.TABLE_NAME + " ("
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_PRIMARY_KEY + " INTEGER PRIMARY KEY,"
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_TITLE + " TEXT,"
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_MESSAGE + " TEXT,"
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_DATED_MESSAGE + " TEXT,"
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE + " INTEGER, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_AMOUNT + " INTEGER, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_READ + " INTEGER, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_USED + " INTEGER, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_NAME + " TEXT, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_WALLET_ID + " INTEGER, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_TIMESTAMP + " TEXT, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID + " INTEGER, "
                + NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_ID + " INTEGER);";

        Log.d(TAG, sql);

        sqLiteDatabase.execSQL(sql);
    }

    public static void onUpdateFromNineToTen(SQLiteDatabase sqLiteDatabase) // addColumn
    {
        // ALTER TABLE ADD appends the column after the existing ones, the last place, which is
        // where NotificationEntry puts merchantId. Rows already present take the default 0.
        String sql = "ALTER TABLE " + NotificationEntry.TABLE_NAME
                + " ADD " + NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_ID + " INTEGER DEFAULT 0";

        Log.d(TAG, "Executing: " + sql);

        sqLiteDatabase.execSQL(sql);
    }
}
