/*
 * Payload of a person-to-person push notification with title, message, int type, amount, merchant
 * id and name, and recharge id.
 */
package it.garnotix.myapplication.dto;

public class FirebaseP2PNotificationDTO {
    private String title;


    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public Long getAmount() {
        return amount;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    private String message;
    private int type;
    /**
     * amount, merchantId and rechargeId are boxed and read null when unset, while type reads 0.
     */
    private Long amount;
    private Long merchantId;
    private String merchantName;

    public Long getMerchantId() {
        return merchantId;
    }

    private Long rechargeId;
}
