/*
 * Base for the data that travels with a send-transactions request; each subclass fixes its action
 * in its constructor.
 */
package it.garnotix.myapplication.transactions;

public abstract class SendTransactionsTaskFields
{
   private SendTransactionsTaskAction action;

   SendTransactionsTaskFields(SendTransactionsTaskAction action)
   {
      this.action = action;
   }

   public SendTransactionsTaskAction getAction()
   {
      return action;
   }
}
