/*
 * Activation result that bundles the new account, its device packets, loyalty card state, recharge
 * list and merchant info.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class ActivationResponseWithRechargeListDTO {
    private Account account;
    private String devicePacketV1;
    private String devicePacketV2;
    private boolean fidelityCardActive;
    private LoyaltyPointsResponseDTO fidelityCard;
    private List<RechargeResponse> rechargeResponseList;
    private MerchantInfo merchantInfo;

    public List<RechargeResponse> getRechargeResponseList() {
        return rechargeResponseList;
    }
    /**
     * NfcCredentials reads the NFC key and ack from this object, so it must be non-null when
     * credentials are built from this response.
     */
    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    /**
     * NfcCredentialsList uses this account's getId() as the map key for the new credentials.
     */
    public Account getAccount() {
        return account;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public boolean isFidelityCardActive() {
        return fidelityCardActive;
    }

    public LoyaltyPointsResponseDTO getFidelityCard() {
        return fidelityCard;
    }
}
