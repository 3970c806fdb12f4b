/*
 * Fields object that tags a run with the SEND_BACKUP_TRANSACTIONS action, which makes the manager
 * queue one backup upload ahead of the regular send tasks.
 */
package it.garnotix.myapplication.transactions;

public class SendBackupTransactionsTaskFields extends SendTransactionsTaskFields {

    public SendBackupTransactionsTaskFields(){
        super(SendTransactionsTaskAction.SEND_BACKUP_TRANSACTIONS);
    }
}
