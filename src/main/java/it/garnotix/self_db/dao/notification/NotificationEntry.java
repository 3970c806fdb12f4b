/*
 * Names the Notification table and its thirteen columns, and gives each column's zero-based
 * position for cursor reads by index.
 */
package it.garnotix.self_db.dao.notification;

public class NotificationEntry {

    public static final String TABLE_NAME = "Notification";

    static final String COLUMN_NAME_NOTIFICATION_PRIMARY_KEY = "NotificationPrimaryKey";
    static final String COLUMN_NAME_NOTIFICATION_TITLE = "Title";
    static final String COLUMN_NAME_NOTIFICATION_MERCHANT_MESSAGE = "MerchantMessage";  // Without time
    /**
     * A merge in NotificationDAO puts the stored value of this column under the new merchant
     * message, then rebuilds this column from the timestamp, title and merged text.
     */
    static final String COLUMN_NAME_NOTIFICATION_DATED_MESSAGE = "DatedMessage";
    static final String COLUMN_NAME_NOTIFICATION_TYPE = "Type";
    static final String COLUMN_NAME_NOTIFICATION_AMOUNT = "Amount";
    static final String COLUMN_NAME_NOTIFICATION_READ = "Read";
    static final String COLUMN_NAME_NOTIFICATION_USED = "Used";
    static final String COLUMN_NAME_NOTIFICATION_MERCHANT_NAME = "merchantName";
    static final String COLUMN_NAME_NOTIFICATION_WALLET_ID = "WalletId";
    static final String COLUMN_NAME_NOTIFICATION_TIMESTAMP = "Timestamp";
    static final String COLUMN_NAME_NOTIFICATION_RECHARGE_ID = "rechargeId";
    static final String COLUMN_NAME_NOTIFICATION_MERCHANT_ID = "merchantId";

    /**
     * These positions follow the column order of the NotificationSchema create statement and the
     * findAll projection; a cursor whose columns come in another order makes createFromCursor read
     * the wrong fields.
     */
    static final int COLUMN_NAME_NOTIFICATION_PRIMARY_KEY_ID = 0;
    static final int COLUMN_NAME_NOTIFICATION_TITLE_ID = 1;
    static final int COLUMN_NAME_NOTIFICATION_MERCHANT_MESSAGE_ID = 2;
    static final int COLUMN_NAME_NOTIFICATION_DATED_MESSAGE_ID = 3;
    static final int COLUMN_NAME_NOTIFICATION_TYPE_ID = 4;
    static final int COLUMN_NAME_NOTIFICATION_AMOUNT_ID = 5;
    static final int COLUMN_NAME_NOTIFICATION_READ_ID = 6;
    static final int COLUMN_NAME_NOTIFICATION_USED_ID = 7;
    static final int COLUMN_NAME_NOTIFICATION_MERCHANT_NAME_ID = 8;
    static final int COLUMN_NAME_NOTIFICATION_WALLET_ID_ID = 9;
    static final int COLUMN_NAME_NOTIFICATION_TIMESTAMP_ID = 10;
    static final int COLUMN_NAME_NOTIFICATION_RECHARGE_ID_ID = 11;
    static final int COLUMN_NAME_NOTIFICATION_MERCHANT_ID_ID = 12;
}
