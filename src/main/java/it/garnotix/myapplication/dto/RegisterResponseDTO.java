/*
 * Registration response with a message and an error text.
 */
package it.garnotix.myapplication.dto;

public class RegisterResponseDTO {
    private String message;
    private String error;

    public String getMessage() { return message; }

    public String getError() { return error; }
}
