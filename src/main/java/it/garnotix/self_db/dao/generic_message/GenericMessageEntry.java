/*
 * Names the GenericMessage table and its two columns, plus each column's zero-based position for
 * cursor reads.
 */
package it.garnotix.self_db.dao.generic_message;

public class GenericMessageEntry {

    public static final String TABLE_NAME = "GenericMessage";

    static final String COLUMN_NAME_GENERIC_MESSAGE_PRIMARY_KEY = "GenericMessagePrimaryKey";
    static final String COLUMN_GENERIC_MESSAGE_ID = "GenericMessageId";
    static final int COLUMN_NAME_GENERIC_MESSAGE_PRIMARY_KEY_ID = 0;
    static final int COLUMN_NAME_GENERIC_MESSAGE_ID_ID = 1;
}
