/*
 * Common contract for table DAOs: clear a table, and map one cursor row to an object.
 */
package it.garnotix.self_db.dao;

import android.database.Cursor;

public interface DAO<T> {
    void deleteAll();
    T createFromCursor(Cursor cursor);
}
