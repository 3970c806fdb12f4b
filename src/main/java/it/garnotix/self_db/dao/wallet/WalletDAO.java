/*
 * Persists Wallet objects in the Wallet table and reads them back, over an SQLiteDatabase supplied
 * by the caller. Writes go through createContentValues, which fills every column, or through the
 * two update methods, which patch chosen columns of the rows matching an Id. findAll,
 * findWalletById and findWalletByLocAndMid build whole Wallets with createFromCursor, which reads
 * columns by fixed position from WalletEntry's *_ID indices, while the single-value finders look
 * their column up by name. Lookup failures are logged and turned into a fallback result (null, -1
 * or 0) rather than thrown.
 */
package it.garnotix.self_db.dao.wallet;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.garnotix.self_db.dao.DAO;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.List;

public class WalletDAO implements DAO<Wallet> {

    private static final String LOG_TAG = "WalletDAO";

    /**
     * Supplied by the caller; this class neither opens nor closes it.
     */
    private final SQLiteDatabase db;

    public WalletDAO(SQLiteDatabase db) {
        this.db = db;
    }

    public void insert(Wallet wallet) {
        ContentValues values = createContentValues(wallet);

        // Id is written explicitly and the schema puts no uniqueness on it, so inserting a wallet
        // whose Id already exists adds a second row; insert's -1 failure result is ignored.
        this.db.insert(WalletEntry.TABLE_NAME, null, values);
    }

    @Override
    public void deleteAll(){
        // A null where clause makes SQLite delete every row; the table and its columns remain.
        db.delete(WalletEntry.TABLE_NAME, null, null);
    }

    public List<Wallet> findAll() {
        // The projection lists all 21 columns in the order of WalletEntry's *_ID indices, because
        // createFromCursor reads by position; adding or reordering a column here without matching
        // the indices shifts every later field.
        String[] allColumns = {
                WalletEntry.COLUMN_NAME_WALLET_ID,               // 0 - COLUMN_NAME_WALLET_ID_ID
                WalletEntry.COLUMN_NAME_WALLET_NAME,             // 1 - COLUMN_NAME_WALLET_NAME_ID
                WalletEntry.COLUMN_NAME_WALLET_BALANCE,          // 2 - COLUMN_NAME_WALLET_BALANCE_ID
                WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID,      // 3 - COLUMN_NAME_WALLET_MERCHANT_ID_ID
                WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE,    // 4 - COLUMN_NAME_WALLET_LOCATION_CODE_ID
                WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP,        // 5 - COLUMN_NAME_WALLET_TIMESTAMP_ID
                WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES, // 6 - COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES_ID
                WalletEntry.COLUMN_NAME_WALLET_CURRENCY,         // 7 - COLUMN_NAME_WALLET_CURRENCY_ID
                WalletEntry.COLUMN_NAME_WALLET_DECIMAL,          // 8 - COLUMN_NAME_WALLET_DECIMAL_ID
                WalletEntry.COLUMN_NAME_WALLET_COUNTRY,          // 9 - COLUMN_NAME_WALLET_COUNTRY_ID
                WalletEntry.COLUMN_NAME_WALLET_USER_ID,          // 10 - COLUMN_NAME_WALLET_USER_ID_ID
                WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR,     // 11 - COLUMN_NAME_WALLET_SCALE_FACTOR_ID
                WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET,    // 12 - COLUMN_NAME_WALLET_ACCESS_PACKET_ID
                WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE,  // 13 - COLUMN_NAME_WALLET_COLLECTION_TYPE_ID
                WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE,    // 14 - COLUMN_NAME_WALLET_RECHARGE_RULE_ID
                WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE,  // 15 - COLUMN_NAME_WALLET_COLLECTION_RULE_ID
                WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT,    // 16 - COLUMN_NAME_WALLET_CURRENCY_UNIT_ID
                WalletEntry.COLUMN_NAME_WALLET_POINTS,           // 17 - COLUMN_NAME_WALLET_POINTS_ID
                WalletEntry.COLUMN_NAME_WALLET_THRESHOLD,        // 18 - COLUMN_NAME_WALLET_THRESHOLD_ID
                WalletEntry.COLUMN_NAME_WALLET_REWARD,           // 19 - COLUMN_NAME_WALLET_REWARD_ID
                WalletEntry.COLUMN_NAME_WALLET_STATUS            // 20 - COLUMN_NAME_WALLET_STATUS_ID
        };

        // Call select on the Wallet table
        Cursor cursor = db.query(WalletEntry.TABLE_NAME, allColumns, null, null, null, null, null);

        // cursorToList closes the cursor.
        return cursorToList(cursor);
    }

    /**
     * Maps every Wallet field to its column, including Id, which the caller must have set because
     * the table does not generate it. Keys are column names, so the order of the put calls does
     * not matter.
     */
    private ContentValues createContentValues(Wallet wallet) {
        Log.d(LOG_TAG, "createContentValues");
        ContentValues values = new ContentValues();
        // Inserisco in nella query contentValue i dati relativi al wallet compreso tra parentesi tonde, presi nel costruttore del wallet come prima parametro
        // il secondo parametro dei values.put relativa alla query con WalletEntry.COLUMN_NAME_WALLET_NAME
        // il secondo parametro è quello sottostante ed è relativo al getter della classe Wallet
        values.put(WalletEntry.COLUMN_NAME_WALLET_ID, wallet.getId());
        values.put(WalletEntry.COLUMN_NAME_WALLET_NAME, wallet.getName());
        values.put(WalletEntry.COLUMN_NAME_WALLET_BALANCE, wallet.getBalance());
        values.put(WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID, wallet.getMerchantId());
        values.put(WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE, wallet.getLocationCode());
        values.put(WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP, wallet.getTimestamp());
        values.put(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES, wallet.getAccessPacket40bytes());
        values.put(WalletEntry.COLUMN_NAME_WALLET_CURRENCY, wallet.getCurrency());
        values.put(WalletEntry.COLUMN_NAME_WALLET_DECIMAL, wallet.getDecimalPlaces());
        values.put(WalletEntry.COLUMN_NAME_WALLET_COUNTRY, wallet.getCountry());
        values.put(WalletEntry.COLUMN_NAME_WALLET_USER_ID, wallet.getUserId());
        values.put(WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR, wallet.getScaleFactor());
        values.put(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET, wallet.getAccessPacket63bytes());
        values.put(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE, wallet.getCollectionType());
        values.put(WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE, wallet.getRechargeRule());
        values.put(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE, wallet.getCollectionRule());
        values.put(WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT, wallet.getCurrencyUnit());
        values.put(WalletEntry.COLUMN_NAME_WALLET_POINTS, wallet.getPoints());
        values.put(WalletEntry.COLUMN_NAME_WALLET_THRESHOLD, wallet.getThreshold());
        values.put(WalletEntry.COLUMN_NAME_WALLET_REWARD, wallet.getReward());
        values.put(WalletEntry.COLUMN_NAME_WALLET_STATUS, wallet.getStatus());
        return values;
    }

    /**
     * Returns an empty list rather than null when nothing matched, and closes the cursor on both
     * paths, so callers must not reuse it.
     */
    private ArrayList<Wallet> cursorToList(Cursor cursor) {
        Log.d(LOG_TAG, "cursorToList");
        // controllo se il cursore è vuoto
        if (cursor.getCount() == 0) {
            cursor.close();
            return new ArrayList<>();
        }

        // determino la dimensione della lista da restituire
        ArrayList<Wallet> wallets = new ArrayList<>(cursor.getCount());
        // mi posiziono sulla prima riga
        cursor.moveToFirst();
        // eseguo il ciclo su ogni riga presente nel cursore
        do {
            // The do-while is correct here because moveToFirst has just run on a non-empty cursor;
            // moveToNext returns false after the last row, which yields one Wallet per row.
            Wallet wallet = createFromCursor(cursor);
            // aggiungo il wallet alla lista
            wallets.add(wallet);
            // mi sposto alla prossima riga
        } while (cursor.moveToNext());
        // chiudo il cursore (se possibile)
        cursor.close();
        // restituisco i wallet trovati
        return wallets;
    }

    @Override
    public Wallet createFromCursor(Cursor cursor){
        // Reads all 21 fields by position, so the cursor must expose columns in the table's
        // declared order, either through findAll's projection or through SELECT * on a table whose
        // physical column order matches. The argument order follows the Wallet constructor rather
        // than the column indices: the 63-byte packet at index 12 is passed right after the
        // 40-byte packet at index 6.
        return new Wallet(cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_ID_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_NAME_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_BALANCE_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_MERCHANT_ID_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_LOCATION_CODE_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_TIMESTAMP_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_CURRENCY_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_DECIMAL_ID),
                cursor.getString(WalletEntry.COLUMN_NAME_WALLET_COUNTRY_ID),
                cursor.getLong(WalletEntry.COLUMN_NAME_WALLET_USER_ID_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_SCALE_FACTOR_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_POINTS_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_THRESHOLD_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_REWARD_ID),
                cursor.getInt(WalletEntry.COLUMN_NAME_WALLET_STATUS_ID));
    }


    /**
     * The packets are bound as ? arguments, while the balance and id are concatenated as ints, and
     * every row whose Id matches is changed. Example: updateWallet(5, p40, p63, 1200) runs UPDATE
     * Wallet SET AccessPacket = ?, AccessPacket63Bytes = ?, Balance = 1200 WHERE Id = 5 with p40
     * and p63 bound in that order. When no row matches, nothing changes and no error is raised.
     */
    public void updateWallet(int walletId, String accessPacket40, String accessPacket63, int newBalance){
        String strFilter = "Id = " + walletId;
        String updateQuery = "UPDATE " + WalletEntry.TABLE_NAME +
                " SET " + WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET_40_BYTES + " = ?" +
                ", " + WalletEntry.COLUMN_NAME_WALLET_ACCESS_PACKET + " = ?" +
                ", " + WalletEntry.COLUMN_NAME_WALLET_BALANCE  + " = " + newBalance +
                " WHERE " + strFilter;
        this.db.execSQL(updateQuery, new Object[]{accessPacket40, accessPacket63});
    }

    /**
     * Overwrites the eight loyalty columns added by the version fourteen upgrade in one UPDATE
     * built from int values. Passing -1 as status stores the same value that findStatusByWalletId
     * returns for a missing wallet.
     */
    public void updateWalletFidelityCard(int walletId, int collectionType, int rechargeRule, int collectionRule,
                                         int currencyUnit, int points, int threshold, int reward, int status){
        String strFilter = "Id = " + walletId;
        String updateQuery = "UPDATE " + WalletEntry.TABLE_NAME +
                " SET " + WalletEntry.COLUMN_NAME_WALLET_COLLECTION_TYPE + " = " + collectionType + ", " +
                WalletEntry.COLUMN_NAME_WALLET_RECHARGE_RULE + " = " + rechargeRule + ", " +
                WalletEntry.COLUMN_NAME_WALLET_COLLECTION_RULE + " = " + collectionRule + ", " +
                WalletEntry.COLUMN_NAME_WALLET_CURRENCY_UNIT + " = " + currencyUnit + ", " +
                WalletEntry.COLUMN_NAME_WALLET_POINTS + " = " + points + ", " +
                WalletEntry.COLUMN_NAME_WALLET_THRESHOLD + " = " + threshold + ", " +
                WalletEntry.COLUMN_NAME_WALLET_REWARD + " = " + reward + ", " +
                WalletEntry.COLUMN_NAME_WALLET_STATUS + " = " + status +
                " WHERE " + strFilter;
        this.db.execSQL(updateQuery);
    }

    /**
     * Returns the first row with this Id, or null if none exists or the query throws. A null
     * walletId becomes the text Id = null, which in SQL matches no row, so the result is null too.
     * Because of SELECT *, createFromCursor depends on the table's physical column order.
     */
    public Wallet findWalletById(Long walletId){
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME + " WHERE Id = " + walletId;
        Wallet wallet = null;

        try {
            Cursor cursor = db.rawQuery(query,null);
            if (cursor.moveToFirst()){
                wallet = createFromCursor(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findWalletById: " + e.getMessage());
        }
        return wallet;
    }

    /**
     * Metodo che ricerca un wallet in base al codice di experience e al merchant ID
     * @param locationCode codice di experience
     * @param merchantId merchant ID
     * @return wallet
     */
    public Wallet findWalletByLocAndMid(long locationCode, long merchantId){
        // Column names are written literally here instead of through WalletEntry constants, so
        // renaming those constants does not update this query.
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME +
                " WHERE Location_Code = " + locationCode + " AND Merchant_id = " + merchantId;
        Wallet wallet = null;
        // The try-with-resources closes the cursor on every path. When several wallets match, only
        // the first row the query yields is used, and that order is not guaranteed.
        try (Cursor cursor = db.rawQuery(query,null)){
            if (cursor.moveToFirst()){
                wallet = createFromCursor(cursor);
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findWalletByLocAndMid: " + e.getMessage());
        }
        return wallet;
    }

    /**
     * Ritorna lo stato del wallet in base all'ID del wallet analizzato
     * @param walletId ID del wallet
     * @return int
     */
    public int findStatusByWalletId(long walletId){
        // Reads Status by name, so column order does not matter here. The -1 returned on no match
        // or error equals the default Status that the version fourteen upgrade gives existing
        // rows, so callers cannot tell a missing wallet from one in that state.
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME + " WHERE Id='" + walletId + "'";

        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor.moveToFirst())
                return cursor.getInt(cursor.getColumnIndex(WalletEntry.COLUMN_NAME_WALLET_STATUS));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findStatusByWalletId: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Metodo che ricerca una stringa contente la valuta locale di un wallet in base al codice
     * di experience e al merchant ID
     * @param locationCode codice di experience
     * @param merchantId merchant ID
     * @return stringa
     */
    public String findCurrencyByLocationCodeAndMerchantId(long locationCode, long merchantId){
        // The numeric ids are quoted, but SQLite applies the INTEGER column affinity to the text
        // operand, so Location_Code='12' still matches 12. Returns null when no wallet matches or
        // the query fails; without ORDER BY, it takes whichever matching row comes first.
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME +
                " WHERE Location_Code='" + locationCode + "' AND Merchant_id='" + merchantId + "'";
    try (Cursor cursor = db.rawQuery(query,null)){
        if (cursor.moveToFirst())
            return cursor.getString(cursor.getColumnIndex(WalletEntry.COLUMN_NAME_WALLET_CURRENCY));
    } catch (Exception e) {
        Log.e(LOG_TAG, "Errore in findCurrencyByLocationCodeAndMerchantId: " + e.getMessage());
    }
    return null;
    }

    /**
     * Ritorna i decimali della valuta del wallet associato al codice di experience e al merchant ID
     * @param locationCode codice di experience
     * @param merchantId merchant ID
     * @return int
     */
    public int findDecimalPlacesByLocationCodeAndMerchantId(long locationCode, long merchantId) {
        // Ordina in base a Id in ordine discendente
        String query = "SELECT * FROM " + WalletEntry.TABLE_NAME +
                " WHERE Location_Code='" + locationCode + "' AND Merchant_id='" + merchantId + "'" + " ORDER BY Id DESC";

        // ORDER BY Id DESC makes the highest-Id wallet win when several share the location and
        // merchant. The fallback 0 for no match or error is also a valid decimal count, so a
        // caller formatting 1234 would show 1234 rather than 12.34 with 2 decimals.
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(WalletEntry.COLUMN_NAME_WALLET_DECIMAL));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore in findDecimalPlacesByLocationCodeAndMerchantId: " + e.getMessage());
        }
        return 0;
    }


}
