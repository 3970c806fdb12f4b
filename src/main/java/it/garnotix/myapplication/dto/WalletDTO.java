/*
 * Read-only holder of wallet, merchant and device data, with getters only. No constructor or
 * setters exist, so each private field keeps its default (0 for the int fields, null for the rest)
 * unless something writes the field directly.
 */
package it.garnotix.myapplication.dto;

@SuppressWarnings("unused")
public class WalletDTO {
    private int balance;
    private int accountNumber;
    private int accountId;
    /**
     * The boxed Long fields can be null when a value is absent, while the int fields fall back to
     * 0.
     */
    private Long merchantId;
    private Long locationCode;
    private Long endPromotion;
    private String createdAt;
    private String devicePacketV1;
    private String devicePacketV2;
    private MerchantInfo merchantInfo;

    public int getBalance() {
        return balance;
    }

    public int getAccountNumber() {
        return accountNumber;
    }

    public int getAccountId() {
        return accountId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public Long getLocationCode() {
        return locationCode;
    }

    public Long getEndPromotion() {
        return endPromotion;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }
}
