package it.garnotix.ble.core.device;

/**
 * Name helpers shared by Device.
 */
class DeviceUtil {

    /**
     * A null name counts as no prefix. The check is case-sensitive.
     */
    static boolean hasNfcPrefix(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        return deviceName.startsWith("nfc");
    }
}
