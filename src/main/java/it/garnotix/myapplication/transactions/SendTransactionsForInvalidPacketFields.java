/*
 * Fields object that tags a run with the INVALID_PACKET_FOUND action, under which the manager
 * queues a send task for every wallet.
 */
package it.garnotix.myapplication.transactions;

public class SendTransactionsForInvalidPacketFields extends SendTransactionsTaskFields {

    public SendTransactionsForInvalidPacketFields(){
        super(SendTransactionsTaskAction.INVALID_PACKET_FOUND);
    }
}
