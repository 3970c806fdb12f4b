/*
 * Push-notification payload for a bonus: title, default and merchant messages, merchant, type,
 * target wallet, amount and recharge id.
 */
package it.garnotix.myapplication.dto;

public class FirebaseBonusNotificationDTO {

    private String title;
    private String defaultMessage;
    private String merchantMessage;
    private String merchant;
    private int type;
    /**
     * walletId is a primitive long and reads 0 when unset, while amount and rechargeId are boxed
     * and read null.
     */
    private long walletId;
    private Long amount;
    private Long rechargeId;

    public String getTitle() {
        return title;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public int getType() {
        return type;
    }

    public Long getAmount() {
        return amount;
    }

    public String getMerchant() {
        return merchant;
    }

    public long getWalletId() {
        return walletId;
    }

    public Long getRechargeId() {
        return rechargeId;
    }
}
