/*
 * Fields object that tags a run with SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE; its constructor is
 * package-private, so only this package can create it.
 */
package it.garnotix.myapplication.transactions;

public class SendTransactionsFromForegroundTaskFields extends SendTransactionsTaskFields {

    SendTransactionsFromForegroundTaskFields(){
        super(SendTransactionsTaskAction.SEND_TRANSACTIONS_FROM_FOREGROUND_SERVICE);
    }
}
