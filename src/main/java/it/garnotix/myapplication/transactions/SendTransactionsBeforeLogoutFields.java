/*
 * Fields object that tags a run with SEND_TRANSACTIONS_BEFORE_LOGOUT, which makes the manager skip
 * idle wallets and queue a logout last.
 */
package it.garnotix.myapplication.transactions;

public class SendTransactionsBeforeLogoutFields extends SendTransactionsTaskFields {

    public SendTransactionsBeforeLogoutFields(){
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_BEFORE_LOGOUT);
    }
}
