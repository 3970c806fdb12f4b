/*
 * Holds the wallet id from a tapped social-drinks notification under the
 * TAPPED_SOCIAL_DRINKS_NOTIFICATION action. The id travels with the request and comes back with
 * the success callback; its getter is visible only inside this package.
 */
package it.garnotix.myapplication.transactions;

public class TappedFreeDrinksNotificationFields extends SendTransactionsTaskFields
{
   private long tappedNotificationWalletId;

   public TappedFreeDrinksNotificationFields(long tappedNotificationWalletId)
   {
      super(SendTransactionsTaskAction.TAPPED_SOCIAL_DRINKS_NOTIFICATION);
      this.tappedNotificationWalletId = tappedNotificationWalletId;
   }

   long getTappedNotificationWalletId()
   {
      return tappedNotificationWalletId;
   }
}
