/*
 * Provider response listing saved payment methods as Payment items, with a status text and an int
 * error code that reads 0 when unset.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class BraintreeGetPaymentMethodsResponseDTO {
    private List<Payment> payments;
    private String status;
    private int error;

    public List<Payment> getPayments() { return payments; }

    public String getStatus() { return status; }

    public int getError() { return error; }
}
