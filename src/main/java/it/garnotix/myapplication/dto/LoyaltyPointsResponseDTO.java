/*
 * Loyalty card settings and balance: recharge and collection rules, collection type, currency
 * unit, points earned, wallet points, reward threshold, reward and status.
 */
package it.garnotix.myapplication.dto;

public class LoyaltyPointsResponseDTO {
    private int rechargeRule;
    private int collectionType;
    private int collectionRule;
    private int currencyUnit;
    private int points;
    private int walletPoints;
    private int threshold;
    private int reward;
    /**
     * Every field is a primitive int, so any value missing from the source reads 0 and cannot be
     * told apart from a real zero.
     */
    private int status;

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

    public int getWalletPoints() {
        return walletPoints;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getReward() {
        return reward;
    }

    public int getStatus() { return status; }
}
