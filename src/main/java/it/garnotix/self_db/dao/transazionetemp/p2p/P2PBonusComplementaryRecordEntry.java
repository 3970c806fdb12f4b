/*
 * Holds the table name and column names that both the DAO and the schema in this package use, so
 * the SQL each one builds refers to the same identifiers.
 */
package it.garnotix.self_db.dao.transazionetemp.p2p;

public class P2PBonusComplementaryRecordEntry {

    public static final String TABLE_NAME = "P2PBonusComplementaryRecord";

    static final int RECHARGE_ID_COLUMN_ID = 0;
    static final String RECHARGE_ID_COLUMN_NAME = "rechargeId";

    static final int TRANSACTION_RECORD_ID_COLUMN_ID = 1;
    static final String TRANSACTION_RECORD_ID_COLUMN_NAME = "transactionRecordId";

    static final int PAIRED_MAIL_COLUMN_ID = 2;
    static final String PAIRED_MAIL_COLUMN_NAME = "pairedMail";
}
