/*
 * Immutable pair of int primary key and int message id, set once in the constructor and read back
 * through getters.
 */
package it.garnotix.self_db.model;

public class GenericMessage {
    private final int primaryKey;
    private final int messageId;

    public GenericMessage(int primaryKey, int messageId) {
        this.primaryKey = primaryKey;
        this.messageId = messageId;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }
    public int getMessageId() {
        return messageId;
    }
}
