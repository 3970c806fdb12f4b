package it.garnotix.myapplication.send_msg_to_operator;

/**
 * Interfaccia relativa alla scelta dell'operatore a cui inviare il messaggio tra due
 * possibili.
 */
public interface MsgToOperatorSender {
    /**
     * Called with the wallet the user picked in OperatorChoiceFragment.
     */
    public void sendMsgForWallet(int walletId);
    public void msgToTheOperatorTaskCompleted();
    public void connectionFailedWithHttpStatusCode(int httpStatusCode);
    public void taskFailedWithException(Exception e);
}
