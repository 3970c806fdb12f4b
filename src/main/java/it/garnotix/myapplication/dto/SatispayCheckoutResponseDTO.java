/*
 * Checkout response holding a charge id, a status and a boxed error code.
 */
package it.garnotix.myapplication.dto;

public class SatispayCheckoutResponseDTO {
    private String status;
    private Integer error;
    private String chargeId;

    public String getChargeId() {
        return chargeId;
    }

    public Integer getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }
}
