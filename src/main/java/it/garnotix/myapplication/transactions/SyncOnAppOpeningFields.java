/*
 * Fields for the app-opening sync; they carry nothing beyond the SYNC_ON_APP_OPENING action.
 */
package it.garnotix.myapplication.transactions;

public class SyncOnAppOpeningFields extends SendTransactionsTaskFields
{
   public SyncOnAppOpeningFields()
   {
      super(SendTransactionsTaskAction.SYNC_ON_APP_OPENING);
   }
}
