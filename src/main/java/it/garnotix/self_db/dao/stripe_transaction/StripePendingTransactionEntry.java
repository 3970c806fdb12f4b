/*
 * Names the pending payment table and its columns, pairing each column with its zero-based
 * position. createFromCursor reads by these positions, so they must follow the column order in the
 * create statement and in the DAO projections. Reordering one without the others misreads rows.
 */
package it.garnotix.self_db.dao.stripe_transaction;

class StripePendingTransactionEntry {

    static final String TABLE_NAME = "stripe_pending_recharge";

    static final String PRIMARY_KEY_COLUMN_NAME = "primary_key";
    static final int PRIMARY_KEY_COLUMN_INDEX = 0;
    static final String USER_ID_COLUMN_NAME = "user_id";
    static final int USER_ID_COLUMN_INDEX = 1;
    static final String WALLET_ID_COLUMN_NAME = "wallet_id";
    static final int WALLET_ID_COLUMN_INDEX = 2;
    static final String PAYMENT_ID_COLUMN_NAME = "payment_id";
    static final int PAYMENT_ID_COLUMN_INDEX = 3;
    static final String PAYMENT_STATUS_COLUMN_NAME = "payment_status";
    static final int PAYMENT_STATUS_COLUMN_INDEX = 4;
    static final String AMOUNT_COLUMN_NAME = "amount";
    static final int AMOUNT_COLUMN_INDEX = 5;
    static final String CREATION_DATE_COLUMN_NAME = "creation_date";
    static final int CREATION_DATE_COLUMN_INDEX = 6;

}
