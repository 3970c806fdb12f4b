/*
 * Read-only response holding a status string and two device packet strings, V1 and V2, with no
 * logic of its own.
 */
package it.garnotix.myapplication.dto;

public class ActivatePolicyMaskResponseDTO {
    private String devicePacketV1;
    private String devicePacketV2;

    public String getStatus() {
        return status;
    }

    private String status;

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }
}
