/*
 * Immutable pair of a machine id and a merchant id, both int, set only through the constructor.
 */
package it.garnotix.myapplication.dto;

public class ReadTagDTO {
    private int machineId;
    private int merchantId;

    public ReadTagDTO(int machineId, int merchantId) {
        this.machineId = machineId;
        this.merchantId = merchantId;
    }

    public int getMachineId() {
        return machineId;
    }

    public int getMerchantId() {
        return merchantId;
    }
}
