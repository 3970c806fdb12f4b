/*
 * Response that delivers new device packets V1 and V2 with updated wallet info, plus a status, an
 * error code and an error message; error is boxed and null when unset.
 */
package it.garnotix.myapplication.dto;

public class SatispayGetNewPacketResponseDTO {
    private String status;
    private Integer error;
    private String errorMessage;
    private String devicePacketV1;
    private String devicePacketV2;
    private WalletInfo walletInfo;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() { return devicePacketV2; }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }
}
