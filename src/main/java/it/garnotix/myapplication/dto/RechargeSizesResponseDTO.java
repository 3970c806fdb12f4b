/*
 * Response listing recharge amounts as an int array, with a status and an int error code.
 */
package it.garnotix.myapplication.dto;

public class RechargeSizesResponseDTO {
    private String status;
    private int error;
    private int[] recharges;

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public int[] getRecharges() {
        return recharges;
    }
}
