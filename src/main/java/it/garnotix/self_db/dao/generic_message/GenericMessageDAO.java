/*
 * Records generic message ids in the GenericMessage table over a handle supplied by the caller,
 * skipping ids already stored, and maps rows back to GenericMessage objects.
 */
package it.garnotix.self_db.dao.generic_message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.GenericMessage;

public class GenericMessageDAO implements DAO<GenericMessage> {

    private final SQLiteDatabase db;

    public GenericMessageDAO(SQLiteDatabase db){
        this.db = db;
    }

    // -------- PUBLIC METHODS --------- //

    public boolean insertGenericMessage(int genericMessageId) {
        // A stored id makes this return false without writing; otherwise the result is whether the
        // insert produced a row.
        boolean alreadyExists = existsByMessageId(genericMessageId);

        return !alreadyExists && insert(genericMessageId);
    }

    public boolean existsByMessageId(int messageId) {
        String whereClause = GenericMessageEntry.COLUMN_GENERIC_MESSAGE_ID + " = " + messageId;
        long entries = DatabaseUtils.queryNumEntries(db, GenericMessageEntry.TABLE_NAME, whereClause);

        return entries > 0;
    }

    // -------- DAO IMPLEMENTATION --------- //

    @Override
    public void deleteAll() {
        db.delete(GenericMessageEntry.TABLE_NAME, null, null);

    }

    @Override
    public GenericMessage createFromCursor(Cursor cursor) {
        // Reads by position, so the cursor must list the primary key first and the message id
        // second, which is the table's own order.
        int genericMessagePrimaryKey = cursor.getInt(GenericMessageEntry.COLUMN_NAME_GENERIC_MESSAGE_PRIMARY_KEY_ID);
        int genericMessageId = cursor.getInt(GenericMessageEntry.COLUMN_NAME_GENERIC_MESSAGE_ID_ID);

        return new GenericMessage(
                genericMessagePrimaryKey,
                genericMessageId);
    }

    // -------- PRIVATE METHODS --------- //

    public boolean insert(int genericMessageId) {
        ContentValues values = createContentValues(genericMessageId);

        // SQLiteDatabase.insert returns -1 on failure, so any error gives false.
        return db.insert(GenericMessageEntry.TABLE_NAME, null, values) > 0;
    }

    private ContentValues createContentValues(int genericMessageId) {
        ContentValues values = new ContentValues();
        // The primary key is left out, so SQLite assigns it.
        values.put(GenericMessageEntry.COLUMN_GENERIC_MESSAGE_ID, genericMessageId);

        return values;
    }
}
