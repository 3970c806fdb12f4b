/*
 * Response carrying a payment client secret, a payment id, a status and an error.
 */
package it.garnotix.myapplication.dto;

public class GetStripeClientSecretResponseDTO {
    private String status;
    private Integer error;
    private String clientSecret;
    private String paymentId;
    private Boolean requiresAction;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * Returns a boxed Boolean that is null when unset; unboxing it into a boolean then throws
     * NullPointerException.
     */
    public Boolean requiresAction() {
        return requiresAction;
    }
}
