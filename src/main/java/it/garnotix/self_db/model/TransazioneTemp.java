/*
 * Immutable transaction row with the same fifteen fields as Transazione, each set once by the
 * constructor and read through getters. It differs in that timestamp and policy are boxed Longs,
 * so both may be null and their getters return null as given. Merchant, machine and location codes
 * and the item price are boxed as well, but getItemPrice unboxes, so only that getter fails on
 * null. No equals or toString is defined.
 */
package it.garnotix.self_db.model;

public class TransazioneTemp {
    private final int id;
    private final int account_id;
    private final int transaction_type;
    private final int transaction_id;
    /**
     * Boxed Long, unlike the primitive timestamp in Transazione, so callers must check for null
     * before arithmetic.
     */
    private final Long timestamp;
    private final Long merchant_id;
    private final int item_code;
    private final Long item_price;
    private final Long machine_id;
    private final Long location_code;
    private final int discount;
    private final int balance;
    private final String encrypted_hash_code;
    private final String packet;
    /**
     * Nullable Long; passing it to Transazione's long policy parameter throws NullPointerException
     * when it is null.
     */
    private final Long policy;

    /**
     * Same parameter order as Transazione, so adjacent int ids such as account_id and
     * transaction_id can be swapped without a compile error.
     */
    public TransazioneTemp(int id, int account_id, int transaction_type, int transaction_id, Long timestamp, Long merchant_id, int item_code, Long item_price, Long machine_id, Long location_code, int discount, int balance, String encrypted_hash_code, String packet, Long policy) {
        this.id = id;
        this.account_id = account_id;
        this.transaction_type = transaction_type;
        this.transaction_id = transaction_id;
        this.timestamp = timestamp;
        this.merchant_id = merchant_id;
        this.item_code = item_code;
        this.item_price = item_price;
        this.machine_id = machine_id;
        this.location_code = location_code;
        this.discount = discount;
        this.balance = balance;
        this.encrypted_hash_code = encrypted_hash_code;
        this.packet = packet;
        this.policy = policy;
    }

    public Long getPolicy() {
        return policy;
    }

    public int getId() {
        return id;
    }

    public int getAccountId() {
        return account_id;
    }

    public int getTransactionType() {
        return transaction_type;
    }

    public int getTransactionId() {
        return transaction_id;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public int getItemCode() {
        return item_code;
    }

    /**
     * Returns a primitive long by unboxing item_price, throwing NullPointerException when it was
     * constructed as null.
     */
    public long getItemPrice() {
        return item_price;
    }

    public int getDiscount() {
        return discount;
    }

    public int getBalance() {
        return balance;
    }

    public String getEncryptedHashCode() {
        return encrypted_hash_code;
    }

    public Long getMerchantId() {
        return merchant_id;
    }

    public Long getLocationCode() {
        return location_code;
    }

    public Long getMachineId() {
        return machine_id;
    }

    public String getPacket() {
        return packet;
    }
}
