/*
 * Immutable holder for one pending payment: int primary key, user and wallet ids, a string payment
 * id and status, an int recharge amount and a long creation date. Every field is fixed by the
 * constructor.
 */
package it.garnotix.self_db.model;

public class StripePendingTransaction {
    private final int primaryKey;
    private final int userId;
    private final int walletId;
    private final String paymentId;
    /**
     * Kept as a free string with no check; since the object cannot change, a new status needs a
     * new instance.
     */
    private final String paymentStatus;
    /**
     * An int here, while SatispayPendingTransaction keeps its amount as a long, so values above
     * Integer.MAX_VALUE cannot be held.
     */
    private final int rechargeAmount;
    private final long creationDate;

    public StripePendingTransaction(int primaryKey, int userId, int walletId, String paymentId, String paymentStatus, int rechargeAmount, long creationDate) {
        this.primaryKey = primaryKey;
        this.userId = userId;
        this.walletId = walletId;
        this.paymentId = paymentId;
        this.paymentStatus = paymentStatus;
        this.rechargeAmount = rechargeAmount;
        this.creationDate = creationDate;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public int getUserId() {
        return userId;
    }

    public int getWalletId() {
        return walletId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public int getRechargeAmount() {
        return rechargeAmount;
    }

    public long getCreationDate() {
        return creationDate;
    }
}
