/*
 * Promotion push payload whose four fields, walletId and endPromotion included, are all kept as
 * strings, so any numeric use needs parsing by the caller.
 */
package it.garnotix.myapplication.dto;

public class FirebasePromotionNotificationDTO {
    private String message;
    private String type;
    private String walletId;
    private String endPromotion;

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getEndPromotion() {
        return endPromotion;
    }
}
