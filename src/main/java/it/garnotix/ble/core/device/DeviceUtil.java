/*
 * Reports whether a device name starts with the NFC prefix constant, treating a null name as
 * having no prefix.
 */
package it.garnotix.ble.core.device;

import it.garnotix.ble.core.util.ConstantsBLE;

class DeviceUtil {

    static boolean hasNfcPrefix(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        return deviceName.startsWith(ConstantsBLE.NFC_FRIENDLY_NAME_PREFIX);
    }
}
