/*
 * Holds one wallet's settings and state. Only the balance and the two access packet strings can
 * change after construction; every other field is final and read through getters. getCurrencyCode
 * derives a short code from the stored currency string without changing it. Several numeric
 * settings are plain ints and decimalPlaces is a nullable Long, and the class enforces no relation
 * or range among them.
 */
package it.garnotix.self_db.model;

public class Wallet {
    private final int id;
    private final String name;
    /**
     * One of three mutable fields; setBalance replaces it with no check, so negative values are
     * kept.
     */
    private int balance;
    private final Long merchant_id;
    private final Long location_code;
    private final String timestamp;
    /**
     * Both packet strings are stored and replaced as given; neither the constructor nor the
     * setters check their content or length.
     */
    private String accessPacket40bytes;
    private String accessPacket63bytes;
    private final String currency;
    /**
     * Boxed and may be null, while scaleFactor is a primitive int; nothing links the two values.
     */
    private final Long decimalPlaces;
    private final String country;
    private final Long userId;
    private final int scaleFactor;
    private final int collectionType;
    private final int rechargeRule;
    private final int collectionRule;
    private final int currencyUnit;
    private final int points;
    private final int threshold;
    private final int reward;
    private final int status;


    /**
     * Twenty-one positional parameters ending in a run of nine ints from scaleFactor to status, so
     * any two of them passed in swapped order still compile and are stored silently.
     */
    public Wallet(int id, String name, int balance, Long merchant_id, Long location_code, String timestamp, String accessPacket40bytes, String accessPacket63bytes, String currency, Long decimalPlaces, String country, Long userId, int scaleFactor, int collectionType, int rechargeRule, int collectionRule, int currencyUnit, int points, int threshold, int reward, int status) {
        this.id = id;
        this.name = name;
        this.balance = balance;
        this.merchant_id = merchant_id;
        this.location_code = location_code;
        this.timestamp = timestamp;
        this.accessPacket40bytes = accessPacket40bytes;
        this.accessPacket63bytes = accessPacket63bytes;
        this.currency = currency;
        this.decimalPlaces = decimalPlaces;
        this.country = country;
        this.userId = userId;
        this.scaleFactor = scaleFactor;
        this.collectionType = collectionType;
        this.rechargeRule = rechargeRule;
        this.collectionRule = collectionRule;
        this.currencyUnit = currencyUnit;
        this.points = points;
        this.threshold = threshold;
        this.reward = reward;
        this.status = status;
    }

    public int getScaleFactor() {
        return scaleFactor;
    }

    public Long getUserId() {
        return userId;
    }

    public String getCountry() {
        return country;
    }

    public String getCurrency() {
        return currency;
    }
    /**
     * Cuts the currency to its first three characters when longer, otherwise returns it as is:
     * "ABCD" gives "ABC", "AB" gives "AB", and null gives null.
     */
    public String getCurrencyCode() {
        if (getCurrency() != null && getCurrency().length() > 3)
            return getCurrency().substring(0, 3);
        return currency;
    }

    public Long getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getAccessPacket40bytes() {
        return accessPacket40bytes;
    }

    public void setAccessPacket40bytes(String accessPacket40bytes) {
        this.accessPacket40bytes = accessPacket40bytes;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBalance() {
        return balance;
    }

    /**
     * Replaces the value outright; there is no addition, bound or overflow check here.
     */
    public void setBalance(int balance) {
        this.balance = balance;
    }

    public Long getMerchantId() {
        return merchant_id;
    }

    public Long getLocationCode() {
        return location_code;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getAccessPacket63bytes() {
        return accessPacket63bytes;
    }

    public void setAccessPacket63bytes(String accessPacket63bytes) {
        this.accessPacket63bytes = accessPacket63bytes;
    }

    public int getCollectionType() {
        return collectionType;
    }
    public int getRechargeRule() {
        return rechargeRule;
    }
    public int getCollectionRule() {
        return collectionRule;
    }

    public int getCurrencyUnit() {
        return currencyUnit;
    }
    public int getPoints() {
        return points;
    }
    public int getThreshold() {
        return threshold;
    }
    public int getReward() {
        return reward;
    }
    public int getStatus() {
        return status;
    }
}
