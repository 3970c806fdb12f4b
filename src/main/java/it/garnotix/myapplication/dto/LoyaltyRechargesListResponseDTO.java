/*
 * Wraps a list of loyalty recharges, each an immutable pair of amount and date.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class LoyaltyRechargesListResponseDTO {

    /**
     * Its final fields are set once by the constructor, so an item cannot change after creation.
     */
    public static class LoyaltyRecharge {
        private final int amount;
        private final long date;

        public LoyaltyRecharge(int amount, long date) {
            this.amount = amount;
            this.date = date;
        }

        public int getAmount() {
            return amount;
        }

        public long getDate() {
            return date;
        }
    }

    private List<LoyaltyRecharge> recharges;

    /**
     * The getter name differs from the field it returns, which is recharges.
     */
    public List<LoyaltyRecharge> getLoyaltyRechargeList() {
        return recharges;
    }
}
