/*
 * Response carrying a publishable key string, a status and a boxed error code that may be null.
 */
package it.garnotix.myapplication.dto;

public class PublishableKeyResponseDTO {
    private String status;
    private String pk;
    private Integer error;

    public String getPk() {
        return pk;
    }

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }
}
