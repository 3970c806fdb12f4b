/*
 * Describes a person-to-person transfer with its id, amount, used value, status, sender email,
 * creation date, device packets and wallet info.
 */
package it.garnotix.myapplication.dto;

public class P2PDTO {
    private Long id;
    private Long amount;
    /**
     * Boxed Integer, unlike the boolean used in RechargeResponse, so it can also be null.
     */
    private Integer used;
    private String status;
    private String devicePacketV1;
    private String devicePacketV2;
    private WalletInfo walletInfo;
    private String senderEmail;
    private Long creationDate;

    public Long getId() {
        return id;
    }

    /**
     * The only mutator in the class; every other field keeps the value it received from outside.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public Long getAmount() {
        return amount;
    }

    public Integer getUsed() {
        return used;
    }

    public String getStatus() {
        return status;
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

    public String getSenderEmail() {
        return senderEmail;
    }

    public Long getCreationDate() {
        return creationDate;
    }
}
