/*
 * Fields object that tags a run with SEND_TRANSACTIONS_FROM_MAIN, which the manager handles in its
 * default branch.
 */
package it.garnotix.myapplication.transactions;

public class SendTransactionsFromMainFields extends SendTransactionsTaskFields {

    public SendTransactionsFromMainFields(){
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_MAIN);
    }
}
