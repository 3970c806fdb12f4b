/*
 * Fields object that tags a run with SEND_TRANSACTIONS_FROM_SYNC_BUTTON, under which every wallet
 * gets a send task.
 */
package it.garnotix.myapplication.transactions;

public class SendTransactionsFromSyncFields extends SendTransactionsTaskFields {

    public SendTransactionsFromSyncFields(){
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_SYNC_BUTTON);
    }

}
