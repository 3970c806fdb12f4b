/*
 * Response to an account deletion holding only a status string.
 */
package it.garnotix.myapplication.dto;

public class DeleteAccountResponseDTO {
    private String status;

    public String getStatus() {
        return status;
    }
}
