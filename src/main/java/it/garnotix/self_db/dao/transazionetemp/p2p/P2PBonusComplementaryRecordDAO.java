/*
 * Writes and reads rows of the P2PBonusComplementaryRecord table through an SQLiteDatabase
 * supplied to the constructor. insert maps the model's three getters onto the columns named in
 * P2PBonusComplementaryRecordEntry. findPairedMailByTransactionRecordId reads back the pairedMail
 * of the row keyed by a transaction record id, and returns null when no row matches or the query
 * throws.
 */
package it.garnotix.self_db.dao.transazionetemp.p2p;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.garnotix.self_db.model.P2PBonusComplementaryRecord;

public class P2PBonusComplementaryRecordDAO {

    private final SQLiteDatabase db;

    public P2PBonusComplementaryRecordDAO(SQLiteDatabase db) {
        this.db = db;
    }

    public void insert(P2PBonusComplementaryRecord complementaryRecord){
        ContentValues values = createContentValues(complementaryRecord);
        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, such as a
        // second row with the same transactionRecordId primary key, and that result is not checked
        // here.
        this.db.insert(P2PBonusComplementaryRecordEntry.TABLE_NAME,null,values);
    }

    public String findPairedMailByTransactionRecordId(long p2PBonusTransactionRecordId){
        String query = "SELECT * FROM " + P2PBonusComplementaryRecordEntry.TABLE_NAME +
                " WHERE " + P2PBonusComplementaryRecordEntry.TRANSACTION_RECORD_ID_COLUMN_NAME +
                "='" + p2PBonusTransactionRecordId + "'";
        try(Cursor cursor = db.rawQuery(query,null)) {
            if (cursor.moveToFirst()){
                return cursor.getString(cursor.getColumnIndex(P2PBonusComplementaryRecordEntry.PAIRED_MAIL_COLUMN_NAME));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private ContentValues createContentValues(P2PBonusComplementaryRecord complementaryRecord){
        ContentValues values = new ContentValues();
        values.put(P2PBonusComplementaryRecordEntry.RECHARGE_ID_COLUMN_NAME, complementaryRecord.getRechargeId());
        values.put(P2PBonusComplementaryRecordEntry.TRANSACTION_RECORD_ID_COLUMN_NAME, complementaryRecord.getTransactionRecordId());
        values.put(P2PBonusComplementaryRecordEntry.PAIRED_MAIL_COLUMN_NAME, complementaryRecord.getPairedMail());
        return values;
    }
}
