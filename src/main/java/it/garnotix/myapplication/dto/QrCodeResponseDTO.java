/*
 * Result of a QR code operation with its device packets, wallet info and error details.
 */
package it.garnotix.myapplication.dto;

public class QrCodeResponseDTO {
    private String devicePacketV1;
    private String devicePacketV2;
    private String error;
    private WalletInfo walletInfo;
    /**
     * errorCode is a primitive int next to the error text, so it reads 0 when unset.
     */
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public String getError() {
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
