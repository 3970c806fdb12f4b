/*
 * Immutable record tying a recharge id and a transaction record id, both primitive longs, to a
 * paired mail string. All three are fixed by the constructor and read through getters, and
 * toString renders them for logging.
 */
package it.garnotix.self_db.model;

public class P2PBonusComplementaryRecord {
    private final long rechargeId;
    private final long transactionRecordId;
    /**
     * Stored as given with no check; a null value is kept and prints as null in toString.
     */
    private final String pairedMail;

    public P2PBonusComplementaryRecord(long rechargeId, long transactionRecordId, String pairedMail) {
        this.rechargeId = rechargeId;
        this.transactionRecordId = transactionRecordId;
        this.pairedMail = pairedMail;
    }

    public long getRechargeId() {
        return rechargeId;
    }

    public long getTransactionRecordId() {
        return transactionRecordId;
    }

    public String getPairedMail() {
        return pairedMail;
    }

    @Override
    public String toString() {
        return "P2PBonusComplementaryRecord{" +
                "rechargeId=" + rechargeId +
                ", transactionRecordId=" + transactionRecordId +
                ", pairedMail='" + pairedMail + '\'' +
                '}';
    }
}
