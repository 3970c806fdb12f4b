/*
 * Mutable data holder for one notification: title and merchant text, an int type, an amount, int
 * read and used markers, merchant, wallet and recharge ids, and a timestamp string. The shorter
 * full constructor builds the combined dated text itself by passing the timestamp, title and
 * message to Util.composeDatedTitleWithMessage. The longer one takes that text and a primary key
 * ready-made, as for a stored row. No setter recomputes the combined text, so changing title,
 * message or timestamp afterwards leaves it stale until setDatedMessage is called.
 */
package it.garnotix.self_db.model;

import it.garnotix.self_db.util.Util;

public class FirebaseNotification {

    private String title;
    private String merchantMessage;
    /**
     * Filled at construction only, from Util or from the caller; exposed as
     * getDatedMessage/setDatedMessage, not under its own field name.
     */
    private String datedTitleWithMessage;
    private int type;
    private Long amount;
    private int read;
    private int used;
    private String merchantName;
    /**
     * Primitive while both constructors accept a Long, so passing a null walletId throws
     * NullPointerException on unboxing.
     */
    private long walletId;
    private String timestamp;
    private Long rechargeId;
    /**
     * Has no setter, so it stays 0 unless the constructor that takes a key is used.
     */
    private int notificationPrimaryKey;
    private Long merchantId;

    /**
     * Leaves every field at its default: null strings and Longs, 0 for the ints and walletId.
     */
    public FirebaseNotification() {
    }

    /**
     * The primary key stays 0 here, and the combined text is derived rather than passed in.
     */
    public FirebaseNotification(String title, String merchantMessage, int type, Long amount, int read, int used, String merchantName, Long walletId, String timestamp, Long rechargeId, Long merchantId) {
        this.title = title;
        this.type = type;
        this.amount = amount;
        this.merchantName = merchantName;
        this.walletId = walletId;
        this.read = read;
        this.used = used;
        this.merchantMessage = merchantMessage;
        this.timestamp = timestamp;
        // Built from the parameters rather than the fields, so the order of assignments above does
        // not affect the result.
        this.datedTitleWithMessage = Util.composeDatedTitleWithMessage(timestamp, title, merchantMessage);
        this.rechargeId = rechargeId;
        this.merchantId = merchantId;
    }

    /**
     * Stores datedTitleWithMessage exactly as given and never calls Util, so it need not match
     * title, message or timestamp.
     */
    public FirebaseNotification(int notificationPrimaryKey, String title, String merchantMessage, String datedTitleWithMessage, int type, Long amount, int read, int used, String merchantName, Long walletId, String timestamp, Long rechargeId, Long merchantId) {
        this.notificationPrimaryKey = notificationPrimaryKey;
        this.title = title;
        this.merchantMessage = merchantMessage;
        this.datedTitleWithMessage = datedTitleWithMessage;
        this.type = type;
        this.amount = amount;
        this.read = read;
        this.used = used;
        this.merchantName = merchantName;
        this.walletId = walletId;
        this.timestamp = timestamp;
        this.rechargeId = rechargeId;
        this.merchantId = merchantId;
    }

    public int getNotificationPrimaryKey() {
        return notificationPrimaryKey;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    public String getDatedMessage() {
        return datedTitleWithMessage;
    }

    public void setDatedMessage(String datedTitleWithMessage) {
        this.datedTitleWithMessage = datedTitleWithMessage;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    /**
     * Plain int with no range enforced; any value passed to the constructors or setRead is kept.
     */
    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Returns the primitive, never null.
     */
    public long getWalletId() {
        return walletId;
    }

    public void setWalletId(long walletId) {
        this.walletId = walletId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public void setRechargeId(Long rechargeId) {
        this.rechargeId = rechargeId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Prints all thirteen fields, string ones in single quotes, including the primary key and the
     * combined text.
     */
    @Override
    public String toString() {
        return "FirebaseNotification{" +
                "notificationPrimaryKey=" + notificationPrimaryKey +
                ", title='" + title + '\'' +
                ", merchantMessage='" + merchantMessage + '\'' +
                ", datedTitleWithMessage='" + datedTitleWithMessage + '\'' +
                ", type=" + type +
                ", amount=" + amount +
                ", read=" + read +
                ", used=" + used +
                ", merchantName='" + merchantName + '\'' +
                ", walletId=" + walletId +
                ", timestamp='" + timestamp + '\'' +
                ", rechargeId=" + rechargeId +
                ", merchantId=" + merchantId +
                '}';
    }
}
