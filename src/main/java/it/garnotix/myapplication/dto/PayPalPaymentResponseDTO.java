/*
 * Result of a payment through the provider with a status, both device packets and the updated
 * wallet info, exposed through getters only.
 */
package it.garnotix.myapplication.dto;

public class PayPalPaymentResponseDTO {
    private String status;
    private String devicePacketV1;
    private String devicePacketV2;
    private WalletInfo walletInfo;

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() { return devicePacketV2; }

    public String getStatus() {
        return status;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }
}
