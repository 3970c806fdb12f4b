/*
 * One recharge entry: int type and amount, a used flag, recharge id, creation date and sender
 * email; ActivationResponseWithRechargeListDTO and TransactionsResponseWithRechargeListDTO both
 * hold lists of it.
 */
package it.garnotix.myapplication.dto;

public class RechargeResponse {
    private int type;
    private int amount;
    private boolean used;
    private Long rechargeId;
    private Long creationDate;
    private String emailSender;

    public int getType() {
        return type;
    }
    public int getAmount() {
        return amount;
    }

    public boolean isUsed() {
        return used;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public String getEmailSender() {
        return emailSender;
    }
}
