/*
 * Transactions response that combines the device packets, the promotion end, the recharge list,
 * the wallet info, loyalty card data and four optional notices: app upgrade, generic message, user
 * conditions and privacy. Each nested notice class is a read-only holder reached through the
 * matching getter. Any section missing from the source stays null, so callers must check it before
 * reading its fields.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class TransactionsResponseWithRechargeListDTO {
    private String devicePacketV1;
    private String devicePacketV2;
    /**
     * endPromotion is a boxed Long here, while FirebasePromotionNotificationDTO keeps the same
     * name as a String.
     */
    private Long endPromotion;
    private List<RechargeResponse> rechargeResponseList;
    private WalletInfo walletInfo;
    private AppUpgradeDTO appUpgrade;
    private GenericDTO generic;
    private UserConditionDTO userCondition;
    private PrivacyDTO privacy;
    private LoyaltyPointsResponseDTO fidelityCard;

    public List<RechargeResponse> getRechargeResponseList() {
        return rechargeResponseList;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public Long getEndPromotion() {
        return endPromotion;
    }

    public AppUpgradeDTO getAppUpgrade() {
        return appUpgrade;
    }

    public UserConditionDTO getUserCondition() {
        return userCondition;
    }

    public PrivacyDTO getPrivacy() {
        return privacy;
    }

    public GenericDTO getGeneric() {
        return generic;
    }

    public LoyaltyPointsResponseDTO getFidelityCard() {
        return fidelityCard;
    }

    /**
     * Signals only whether an app upgrade is available; available reads false when unset.
     */
    public static class AppUpgradeDTO {
        private boolean available;

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * User conditions notice with an id, whether it has been accepted, and a url string.
     */
    public static class UserConditionDTO {
        private int id;
        private boolean accepted;
        private String url;

        public int getId() {
            return id;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Same shape as UserConditionDTO, kept as its own type for the privacy notice.
     */
    public static class PrivacyDTO {
        private int id;
        private boolean accepted;
        private String url;

        public int getId() {
            return id;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Generic notice with an int id and a message text.
     */
    public static class GenericDTO {
        private int id;
        private String message;

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }
    }
}
