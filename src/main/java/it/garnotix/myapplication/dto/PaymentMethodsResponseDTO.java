/*
 * Lists available payment method names and the maximum charge, an int that reads 0 when unset.
 */
package it.garnotix.myapplication.dto;

public class PaymentMethodsResponseDTO {
    public String[] getPaymentMethods() {
        return paymentMethods;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

    private String[] paymentMethods;
    private int maxCharge;

}
