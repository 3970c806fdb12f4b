/*
 * A plain holder for a server reply with status, an optional error code, two device-packet strings
 * and wallet info. Nothing in the class assigns its private fields, so they stay null unless a
 * reflection-based deserializer fills them.
 */
package it.garnotix.myapplication.zeta;

import it.garnotix.myapplication.dto.WalletInfo;

/**
 * Refreshed device packets after a Zeta payment. Error is null when unset.
 */
public class ZetaBalanceResponseDTO {
    private String status;
    private Integer error;
    private String devicePacketV1;
    private String devicePacketV2;
    private WalletInfo walletInfo;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() { return devicePacketV2; }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }
}
