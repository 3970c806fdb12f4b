/*
 * Immutable snapshot of one pending charge: an int primary key and wallet id, a string charge id
 * and a long recharge amount, set once by the constructor and read through getters.
 */
package it.garnotix.self_db.model;

public class SatispayPendingTransaction {
    private final int primaryKey;
    private final int walletId;
    private final String chargeId;
    private final long rechargeAmount;

    public SatispayPendingTransaction(int primaryKey, int walletId, String chargeId, long rechargeAmount) {
        this.primaryKey = primaryKey;
        this.walletId = walletId;
        this.chargeId = chargeId;
        this.rechargeAmount = rechargeAmount;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public int getWalletId() {
        return walletId;
    }

    public long getRechargeAmount() {
        return rechargeAmount;
    }

    public String getChargeId() {
        return chargeId;
    }
}
