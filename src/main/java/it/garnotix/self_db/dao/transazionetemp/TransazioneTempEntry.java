/*
 * Names the Transazionetemp table and its fifteen columns, and pairs each column name with a
 * zero-based position. TransazioneTempSchema creates the table from these names in this order.
 * TempTransactionDAO uses the names for inserts, filters, the projection and the trim query, and
 * the positions in createFromCursor. The column names and positions match those of
 * TransazioneEntry, so one Transazione model maps onto both tables, and only the table name
 * differs. A change to any position must be mirrored in the create statement and the projection.
 */
package it.garnotix.self_db.dao.transazionetemp;

public class TransazioneTempEntry {
    public static final String TABLE_NAME = "Transazionetemp";
    /**
     * Id, at 0, is the key that retainLastTwenty ranks rows by and that the finder sorts on.
     */
    public static final String COLUMN_NAME_TRANSAZIONE_ID = "Id";
    public static final int COLUMN_NAME_TRANSAZIONE_ID_ID = 0;
    public static final String COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID = "Account_Id";
    public static final int COLUMN_NAME_TRANSAZIONE_ACCOUNT_ID_ID = 1;
    public static final String COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE = "Transaction_Type";
    public static final int COLUMN_NAME_TRANSAZIONE_TRANSACTION_TYPE_ID = 2;
    public static final String COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID = "Transaction_id";
    public static final int COLUMN_NAME_TRANSAZIONE_TRANSACTION_ID_ID = 3;
    public static final String COLUMN_NAME_TRANSAZIONE_TIMESTAMP = "Timestamp";
    public static final int COLUMN_NAME_TRANSAZIONE_TIMESTAMP_ID = 4;
    public static final String COLUMN_NAME_TRANSAZIONE_MERCHANT_ID = "Merchant_id";
    public static final int COLUMN_NAME_TRANSAZIONE_MERCHANT_ID_ID = 5;
    public static final String COLUMN_NAME_TRANSAZIONE_ITEM_CODE = "Item_Code";
    public static final int COLUMN_NAME_TRANSAZIONE_ITEM_CODE_ID = 6;
    public static final String COLUMN_NAME_TRANSAZIONE_ITEM_PRICE = "Item_price";
    public static final int COLUMN_NAME_TRANSAZIONE_ITEM_PRICE_ID = 7;
    public static final String COLUMN_NAME_TRANSAZIONE_MACHINE_CODE = "Machine_code";
    public static final int COLUMN_NAME_TRANSAZIONE_MACHINE_CODE_ID = 8;
    /**
     * Geo_Code is the column the finder filters on together with Merchant_id.
     */
    public static final String COLUMN_NAME_TRANSAZIONE_LOCATION_CODE = "Geo_Code";
    public static final int COLUMN_NAME_TRANSAZIONE_LOCATION_CODE_ID = 9;
    public static final String COLUMN_NAME_TRANSAZIONE_DISCOUNT = "Discount";
    public static final int COLUMN_NAME_TRANSAZIONE_DISCOUNT_ID = 10;
    public static final String COLUMN_NAME_TRANSAZIONE_BALANCE = "Balance";
    public static final int COLUMN_NAME_TRANSAZIONE_BALANCE_ID = 11;
    public static final String COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE = "Crypted_Hash_code";
    public static final int COLUMN_NAME_TRANSAZIONE_CRYPTED_HASH_CODE_ID = 12;
    public static final String COLUMN_NAME_TRANSAZIONE_PACKET = "Packet";
    public static final int COLUMN_NAME_TRANSAZIONE_PACKET_ID = 13;
    public static final String COLUMN_NAME_TRANSAZIONE_POLICY = "Policy";
    /**
     * Policy is last, at 14, so the projection must return all fifteen columns for
     * createFromCursor.
     */
    public static final int COLUMN_NAME_TRANSAZIONE_POLICY_ID = 14;
}
