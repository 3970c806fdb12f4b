/*
 * Stores and updates rows in the Notification table over a handle supplied by the caller. New rows
 * are skipped when their timestamp is already stored, or merged when their recharge id is. A merge
 * folds the earlier dated message into the new one and marks the row used. Other methods set the
 * read and used flags by recharge id or by wallet, count unread rows, and read everything back
 * with the highest key first. Every read maps rows through createFromCursor, which depends on the
 * column positions in NotificationEntry.
 */
package it.garnotix.self_db.dao.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.util.Util;

import java.util.ArrayList;
import java.util.List;

public class NotificationDAO implements DAO<FirebaseNotification>
{
    private final SQLiteDatabase db;

    public NotificationDAO(SQLiteDatabase db) {
        this.db = db;
    }

    // -------- PUBLIC METHODS --------- //

    public boolean insertUnknownInfoNotification(FirebaseNotification notification) {
        String timestamp = notification.getTimestamp();
        boolean notificationAlreadyStored = existsByTimestamp(timestamp);

        // Duplicates are judged only by the exact timestamp text. A match returns false without
        // writing, and other fields are not compared.
        return !notificationAlreadyStored && insert(notification);
    }

    public boolean insertOrUpdateNotificationAsUsed(FirebaseNotification notification) {
        Long rechargeID = notification.getRechargeId();
        // A null recharge id becomes the SQL text "= null", which matches no row, so such a
        // notification is always inserted as a new row.
        FirebaseNotification usedNotification = getNotificationByRechargeId(rechargeID);

        if (usedNotification == null) {
            return insert(notification);
        }
        else {
            boolean isUsedInserted = notification.getUsed() == 1;
            boolean isUsedRetrieved = usedNotification.getUsed() == 1;
            // Used is treated as a 1 or 0 flag. If neither the incoming copy nor the stored copy
            // is 1, nothing is written and false is returned.
            boolean isToUseInScreen = isUsedInserted || isUsedRetrieved;

            if (!isToUseInScreen) {
                return false;
            }
            else {
                // Example: an incoming message "Top-up" and a stored dated message D give the
                // merchant message "Top-up", two newlines, then D. Each merge keeps all of the
                // older dated text below the new text, and the dated message is then rebuilt from
                // the result.
                String newMerchantMessage = notification.getMerchantMessage() + "\n\n" + usedNotification.getDatedMessage();
                notification.setMerchantMessage(newMerchantMessage);
                notification.setDatedMessage(Util.composeDatedTitleWithMessage(notification.getTimestamp(),
                        notification.getTitle(), newMerchantMessage));
                notification.setUsed(1);

                ContentValues values = createContentValues(notification);
                // The update changes every row with this recharge id, not only the one fetched,
                // and overwrites all columns except the key with the merged values.
                String where = NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID + " = " + rechargeID;
                return db.update(NotificationEntry.TABLE_NAME, values, where, null) > 0;
            }
        }
    }

    public void setNotificationReadState(Long rechargeID, boolean read) {     // Set Read to 1 or 0 for the notification with the given recharge id
        int readNotificationValue;
        if (read)
            readNotificationValue = 1;
        else
            readNotificationValue = 0;

        // A null id gives "= null", so no row changes. execSQL returns no row count, so the caller
        // can't tell whether anything changed.
        String sql = "UPDATE " + NotificationEntry.TABLE_NAME +
                " SET " + NotificationEntry.COLUMN_NAME_NOTIFICATION_READ + " = " + readNotificationValue +
                " WHERE " + NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID + " = " + rechargeID;

        db.execSQL(sql);
    }

    public void setAsUsedFreeDrinksNotificationsForWallet(int walletId) {
        // Sets Used to 1 on each row of this wallet whose type is 4, 5 or 6; rows of other wallets
        // or types are left as they are.
        String whereClause = NotificationEntry.COLUMN_NAME_NOTIFICATION_WALLET_ID + " == " + walletId +
                " AND (" + NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE + " == " + 4 +
                " OR " + NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE + " == " + 5 +
                " OR " + NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE + " == " + 6 + ")";

        String sql = "UPDATE " + NotificationEntry.TABLE_NAME +
                " SET "  + NotificationEntry.COLUMN_NAME_NOTIFICATION_USED + " = 1" +
                " WHERE " + whereClause;

        db.execSQL(sql);
    }

    public FirebaseNotification getNotificationByRechargeId(Long rechargeID) {
        FirebaseNotification notification = null;
        String sql = "SELECT * FROM " + NotificationEntry.TABLE_NAME +
                " WHERE " + NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID + " = " + rechargeID;

        // Only the first matching row is returned. try-with-resources closes the cursor, and any
        // exception is printed and returns null, just as when no row matches.
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor.moveToNext()) {
                notification = createFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }

    // -------- DAO IMPLEMENTATION --------- //

    @Override
    public void deleteAll() {
        db.delete(NotificationEntry.TABLE_NAME, null, null);

    }

    public List<FirebaseNotification> findAll() {
        // The projection lists the columns in the order of the NotificationEntry position
        // constants, which createFromCursor reads by index, so changing one order without the
        // other swaps fields. Rows come back with the highest primary key first.
        Cursor cursor = db.query(NotificationEntry.TABLE_NAME,
                new String[]{NotificationEntry.COLUMN_NAME_NOTIFICATION_PRIMARY_KEY,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_TITLE,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_MESSAGE,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_DATED_MESSAGE,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_AMOUNT,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_READ,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_USED,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_NAME,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_WALLET_ID,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_TIMESTAMP,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID,
                        NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_ID},
                null, null, null, null,
                NotificationEntry.COLUMN_NAME_NOTIFICATION_PRIMARY_KEY + " DESC");

        return cursorToList(cursor);
    }

    @Override
    public FirebaseNotification createFromCursor(Cursor cursor) {
        // Needs all thirteen columns in NotificationEntry order, as the findAll projection gives
        // them.
        int notificationPrimaryKey = cursor.getInt(NotificationEntry.COLUMN_NAME_NOTIFICATION_PRIMARY_KEY_ID);
        String title = cursor.getString(NotificationEntry.COLUMN_NAME_NOTIFICATION_TITLE_ID);
        String merchantMessageWithoutTime = cursor.getString(NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_MESSAGE_ID);
        String datedMessageWithTime = cursor.getString(NotificationEntry.COLUMN_NAME_NOTIFICATION_DATED_MESSAGE_ID);
        int type = cursor.getInt(NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE_ID);
        Long amount = cursor.getLong(NotificationEntry.COLUMN_NAME_NOTIFICATION_AMOUNT_ID);
        int read = cursor.getInt(NotificationEntry.COLUMN_NAME_NOTIFICATION_READ_ID);
        int used = cursor.getInt(NotificationEntry.COLUMN_NAME_NOTIFICATION_USED_ID);
        String merchantName = cursor.getString(NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_NAME_ID);
        Long walletId = cursor.getLong(NotificationEntry.COLUMN_NAME_NOTIFICATION_WALLET_ID_ID);
        String timestamp = cursor.getString(NotificationEntry.COLUMN_NAME_NOTIFICATION_TIMESTAMP_ID);
        Long rechargeId = cursor.getLong(NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID_ID);
        Long merchantId = cursor.getLong(NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_ID_ID);

        return new FirebaseNotification(
                notificationPrimaryKey,
                title,
                merchantMessageWithoutTime,
                datedMessageWithTime,
                type, amount, read, used, merchantName,
                walletId, timestamp, rechargeId, merchantId);
    }

    private ArrayList<FirebaseNotification> cursorToList(Cursor cursor) {
        // An empty cursor is closed and a new empty list returned. Otherwise the rows are read
        // from the first to the last and the cursor is closed, so the caller must not use it
        // afterwards.
        int cursorCount = cursor.getCount();
        if (cursorCount == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        ArrayList<FirebaseNotification> notifications = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();

        do {
            FirebaseNotification notification = createFromCursor(cursor);
            notifications.add(notification);
        }
        while (cursor.moveToNext());

        cursor.close();
        return notifications;
    }

    // -------- PRIVATE METHODS --------- //

    private boolean existsByTimestamp(String timestamp) {
        // The timestamp is passed as a bound argument, so it needs no quoting; the count covers
        // rows with exactly that text.
        String whereClause = NotificationEntry.COLUMN_NAME_NOTIFICATION_TIMESTAMP + " = ?";
        long entries = DatabaseUtils.queryNumEntries(db, NotificationEntry.TABLE_NAME, whereClause,
                new String[]{String.valueOf(timestamp)});

        return entries > 0;
    }

    private boolean insert(FirebaseNotification notification) {
        ContentValues values = createContentValues(notification);

        // A result of -1 from SQLiteDatabase.insert means failure, and it makes this return false.
        return db.insert(NotificationEntry.TABLE_NAME, null, values) > 0;
    }

    private ContentValues createContentValues(FirebaseNotification notification) {
        ContentValues values = new ContentValues();

        // The primary key is not put, so insert lets SQLite assign it and update keeps each row's
        // existing key.
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_TITLE, notification.getTitle());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_MESSAGE, notification.getMerchantMessage());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_DATED_MESSAGE, notification.getDatedMessage());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_TYPE, notification.getType());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_AMOUNT, notification.getAmount());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_READ, notification.getRead());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_USED, notification.getUsed());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_NAME, notification.getMerchantName());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_WALLET_ID, notification.getWalletId());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_TIMESTAMP, notification.getTimestamp());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_RECHARGE_ID, notification.getRechargeId());
        values.put(NotificationEntry.COLUMN_NAME_NOTIFICATION_MERCHANT_ID, notification.getMerchantId());

        return values;
    }

    public int countUnreadNotifications() {
        // Only rows whose Read value equals 0 are counted; the long count is cast to int.
        String whereClause = NotificationEntry.COLUMN_NAME_NOTIFICATION_READ + " = 0";

        return (int) DatabaseUtils.queryNumEntries(db, NotificationEntry.TABLE_NAME, whereClause);
    }
}
