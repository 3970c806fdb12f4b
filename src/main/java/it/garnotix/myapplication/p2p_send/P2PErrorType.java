/*
 * Status codes a P2P reply can carry. The shown tasks compare the reply's status string only
 * against OK's code, treating any other non-null value as a failure.
 */
package it.garnotix.myapplication.p2p_send;

public enum P2PErrorType {
    OK("OK"),
    INSUFFICIENT_CREDIT("INSUFFICIENT_CREDIT"),
    RECEIVER_NOT_FOUND("RECEIVER_NOT_FOUND"),
    RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT("RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT"),
    MESSAGE_TEXT_NOT_VALID("MESSAGE_TEXT_NOT_VALID"),
    RECEIVER_WALLET_CANNOT_BE_RECHARGED("RECEIVER_WALLET_CANNOT_BE_RECHARGED"),
    FIREBASE_NOTIFICATION_SENDING_ERROR("FIREBASE_NOTIFICATION_SENDING_ERROR"),
    PENDING_RECHARGE_NOT_FOUND("PENDING_RECHARGE_NOT_FOUND"),
    WALLET_NOT_FOUND("WALLET_NOT_FOUND"),
    RECEIVER_CANNOT_RECEIVE_P2P("RECEIVER_CANNOT_RECEIVE_P2P"),
    USER_DISABLED("USER_DISABLED")
    ;

    /**
     * Each code equals its constant's name, so a status string also matches a constant by name.
     */
    private String p2PErrorCode;

    P2PErrorType(String p2PErrorCode) {
        this.p2PErrorCode = p2PErrorCode;
    }

    public String getCode() {
        return p2PErrorCode;
    }
}
