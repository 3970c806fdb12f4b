/*
 * Logout response whose only content is a result string.
 */
package it.garnotix.myapplication.dto;

public class LogoutResponseDTO {
    private String result;

    public String getResult() {
        return result;
    }
}
