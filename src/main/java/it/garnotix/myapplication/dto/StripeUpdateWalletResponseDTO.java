/*
 * Result of a wallet update after payment, holding both device packets, the wallet info, a status
 * and a boxed error code.
 */
package it.garnotix.myapplication.dto;

public class StripeUpdateWalletResponseDTO {
    private String status;
    private Integer error;
    private String devicePacketV1;
    private String devicePacketV2;
    private WalletInfo walletInfo;

    public String getDevicePacketV1() {
        return devicePacketV1;
    }
    public String getDevicePacketV2() { return devicePacketV2; }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getStatus() { return status; }
    public Integer getError() { return error; }
}
