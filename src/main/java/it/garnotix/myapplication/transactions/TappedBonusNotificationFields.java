/*
 * Holds the wallet id and recharge id from a tapped bonus notification under the
 * TAPPED_BONUS_NOTIFICATION action. Both ids travel with the request and return to the observer
 * with the success callback. The recharge id getter is public, while the wallet id getter is
 * visible only inside this package.
 */
package it.garnotix.myapplication.transactions;

public class TappedBonusNotificationFields extends SendTransactionsTaskFields
{
   private long tappedNotificationWalletId;
   private long tappedNotificationRechargeId;

   public TappedBonusNotificationFields(long tappedNotificationWalletId, long tappedNotificationRechargeId)
   {
      super(SendTransactionsTaskAction.TAPPED_BONUS_NOTIFICATION);
      this.tappedNotificationWalletId = tappedNotificationWalletId;
      this.tappedNotificationRechargeId = tappedNotificationRechargeId;
   }

   public long getTappedNotificationRechargeId()
   {
      return tappedNotificationRechargeId;
   }

   long getTappedNotificationWalletId()
   {
      return tappedNotificationWalletId;
   }
}
