/*
 * Payload of an informational push message with an int type, a merchant name, a message and a
 * title, all read-only.
 */
package it.garnotix.myapplication.dto;

public class FirebaseInfoMessageDTO {

    private int type;
    private String merchant;
    private String message;
    private String title;

    public int getType() {
        return type;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }
}
