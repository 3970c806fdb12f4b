/*
 * Callback contract for a recharge redemption: P2PRedeemTask reports one outcome through the first
 * four methods, and redeemP2PBonusFor takes the wallet and recharge ids.
 */
package it.garnotix.myapplication.notifications.p2pbonus;

import it.garnotix.myapplication.dto.P2PDTO;

public interface P2PBonusRedeemer {
    void P2PRedeemTaskFailedWithException(Exception exception);
    void P2PRedeemTaskFailedWithHttpStatusCode(int code);
    void P2PRedeemTaskFailedWithError(P2PDTO results);
    void P2PRedeemTaskCompletedWithResult(String message);
    void redeemP2PBonusFor(String walletId, String rechargeId);
}
