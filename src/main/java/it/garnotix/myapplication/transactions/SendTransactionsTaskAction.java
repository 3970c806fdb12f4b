/*
 * Identifies which trigger started a send-transactions request; it is carried by the fields
 * objects and passed to the responder callbacks.
 */
package it.garnotix.myapplication.transactions;

public enum SendTransactionsTaskAction
{
   TAPPED_BONUS_NOTIFICATION,
   TAPPED_SOCIAL_DRINKS_NOTIFICATION,
   PERCENT_PROMOTION_DEACTIVATION,
   PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION,
   INVALID_PACKET_FOUND,
   SEND_TRANSACTIONS_FROM_MAIN,
   SEND_TRANSACTIONS_BEFORE_LOGOUT,
   SEND_TRANSACTIONS_FROM_SYNC_BUTTON,
   SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE,
   SEND_BACKUP_TRANSACTIONS,
   SYNC_ON_APP_OPENING;

   /**
    * Returns the constant's own name for every value except
    * PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION. Because every constant has a case, the
    * default branch is reached only if a constant is added without one.
    */
   @Override
   public String toString()
   {
      switch (this)
      {
         case SEND_TRANSACTIONS_FROM_MAIN:
            return "SEND_TRANSACTIONS_FROM_MAIN";
         case SEND_TRANSACTIONS_BEFORE_LOGOUT:
            return "SEND_TRANSACTIONS_BEFORE_LOGOUT";
         case TAPPED_BONUS_NOTIFICATION:
            return "TAPPED_BONUS_NOTIFICATION";
         case INVALID_PACKET_FOUND:
            return "INVALID_PACKET_FOUND";
         case TAPPED_SOCIAL_DRINKS_NOTIFICATION:
            return "TAPPED_SOCIAL_DRINKS_NOTIFICATION";
         case SEND_TRANSACTIONS_FROM_SYNC_BUTTON:
            return "SEND_TRANSACTIONS_FROM_SYNC_BUTTON";
         case PERCENT_PROMOTION_DEACTIVATION:
            return "PERCENT_PROMOTION_DEACTIVATION";
         case PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION:
            // This text differs from the constant name, so passing this toString result to valueOf
            // throws IllegalArgumentException instead of returning the constant.
            return "PROMOTION_DEACTIVATION_ON_BLE_DISCONNECT";
         case SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE:
            return "SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE";
         case SEND_BACKUP_TRANSACTIONS:
            return "SEND_BACKUP_TRANSACTIONS";
         case SYNC_ON_APP_OPENING:
            return "SYNC_ON_APP_OPENING";
         default:
            // Throws an unchecked exception instead of returning null, so a constant without a
            // case fails at its first toString call, including implicit calls in string
            // concatenation.
            throw new RuntimeException("Errore: VALUE non gestito");
      }
   }
}
