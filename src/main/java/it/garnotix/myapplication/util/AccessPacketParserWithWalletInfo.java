/*
 * Pairs a wallet with a parser built from an access packet string, and reads the packet's fields
 * through getters that check the parser for null. When the parser exists, each getter delegates to
 * it. Otherwise it returns a neutral value: zero, an empty string or false. Location code and
 * policy are the exceptions: they fall back to the wallet's location code split by 64. isNotValid
 * lets callers tell a missing parser apart from fields that really are zero.
 */
package it.garnotix.myapplication.util;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.self_db.model.Wallet;

public class AccessPacketParserWithWalletInfo {

    private final Wallet wallet;
    private final AccessPacketParser accessPacketParser;

    public AccessPacketParserWithWalletInfo(Wallet wallet, String accessPacket) {
        this.wallet = wallet;
        // The parser is built once here, and the wallet is read only by the location-code and
        // policy fallbacks.
        accessPacketParser = new AccessPacketParserBuilder(accessPacket).build();
    }

    public int getTransactionType() {
        if (accessPacketParser != null)
            return accessPacketParser.getTransactionType();
        return 0;
    }

    public int getTransactionId() {
        if (accessPacketParser != null)
            return accessPacketParser.getTransactionId();
        return 0;
    }

    /**
     * Reports the packet's promotion value under the name discount.
     */
    public int getDiscount() {
        if (accessPacketParser != null)
            return accessPacketParser.getPromotionValue();
        return 0;
    }

    public int getItemCode() {
        if (accessPacketParser != null)
            return accessPacketParser.getItemCode();
        return 0;
    }

    public long getCorrectedItemPrice() {
        if (accessPacketParser != null)
            return accessPacketParser.getCorrectedPrice();
        return 0;
    }

    public long getMachineCode() {
        if (accessPacketParser != null)
            return accessPacketParser.getMachineID();
        return 0;
    }

    public long getLocationCode() {
        if (accessPacketParser != null)
            return accessPacketParser.getLocationCode();
        // The remainder by 64 is the low part of the wallet code and getPolicy takes the quotient:
        // for a code of 200 this gives 200 % 64 = 8 here and 200 / 64 = 3 as the policy.
        return wallet.getLocationCode() % 64;
    }

    public long getPolicy() {
        if (accessPacketParser != null)
            return accessPacketParser.getPolicy();
        return wallet.getLocationCode()/64;
    }

    public int getPromotionCounter() {
        if (accessPacketParser != null)
            return accessPacketParser.getPromotionCounter();
        return 0;
    }

    public String getEncryptedHashCode() {
        if (accessPacketParser != null)
            return accessPacketParser.getEncryptedHashCode();
        return "";
    }

    public boolean isNotValid() {
        return accessPacketParser == null;
    }

    public boolean hasFreeDrinksPromotion() {
        if (accessPacketParser != null)
            return accessPacketParser.hasFreeDrinksPromotion();
        return false;
    }
}
