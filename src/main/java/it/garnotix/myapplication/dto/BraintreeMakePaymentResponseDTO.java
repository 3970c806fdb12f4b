/*
 * Result of making a payment: status, error code and message, the two device packets and the
 * updated wallet info.
 */
package it.garnotix.myapplication.dto;

public class BraintreeMakePaymentResponseDTO {
    private String status;
    private String devicePacketV1;
    private String devicePacketV2;
    private WalletInfo walletInfo;
    private String errorMessage;
    /**
     * Primitive int, so an absent error reads as 0 rather than null.
     */
    private int error;

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getError() {
        return error;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }
}
