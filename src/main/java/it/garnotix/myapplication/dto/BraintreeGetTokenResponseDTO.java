/*
 * Provider response carrying a token string, a status text and an int error code.
 */
package it.garnotix.myapplication.dto;

public class BraintreeGetTokenResponseDTO {
    private String token;
    private String status;
    private int error;

    public String getToken() { return token; }

    public String getStatus() { return status; }

    public int getError() { return error; }
}
