package it.garnotix.myapplication.zeta;

/**
 * Error is null when unset. RedirectUserTo is the provider page to load; transactionId identifies
 * the checkout.
 */
public class ZetaCheckoutResponseDTO {
    private String status;
    /**
     * Boxed: null means no error was sent, which is distinct from an error code of 0.
     */
    private Integer error;
    private String redirectUserTo;
    private String transactionId;

    public String getStatus() {
        return status;
    }

    public Integer getError() {
        return error;
    }

    public String getRedirectUserTo() {
        return redirectUserTo;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
