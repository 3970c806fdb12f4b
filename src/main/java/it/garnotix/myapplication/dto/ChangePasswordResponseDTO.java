/*
 * Response to a password change with a message and an error text, either of which may be null.
 */
package it.garnotix.myapplication.dto;

public class ChangePasswordResponseDTO {
    private String message;
    private String error;

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
