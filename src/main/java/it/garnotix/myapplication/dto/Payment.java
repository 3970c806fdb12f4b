/*
 * One payment method entry with its type and description, as listed in the payment-methods
 * response.
 */
package it.garnotix.myapplication.dto;

public class Payment {
    private String paymentMethodType;
    private String description;

    public String getPaymentMethodType() { return paymentMethodType; }

    public String getDescription() { return description; }
}
