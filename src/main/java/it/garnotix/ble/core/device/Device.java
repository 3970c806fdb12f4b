/*
 * Holds the state of one scanned BLE peripheral: the Android device handle, its advertisement
 * parser and its advertised service UUID are fixed at construction, while the GATT handle, paired
 * access packet set, connection attempts and the connection, pairing, enabled and authorization
 * flags are set later by callers. The advertised UUID decides the packet format. Both firmware 10
 * UUIDs select the 63-byte access packet, and every other UUID selects the 40-byte one. The same
 * split drives the outdated check and the extended-firmware flag. getAvailablePromotionType parses
 * the selected packet and checks its promotion target against the machine id or type from the
 * advertisement.
 */
package it.garnotix.ble.core.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.util.ConstantsBLE;

public class Device {

    private final BluetoothDevice bluetoothDevice;
    private final AdvertisementParser advertisementParser;
    private final String advertisedServiceUUID;
    private BluetoothGatt bluetoothGatt;
    private AccessPacketsSet pairedAccessPacketSet;
    private boolean connected;
    private boolean pairedToAUserWallet;
    private boolean enabled;
    private int connectionAttempts;
    /**
     * Starts true, unlike the other flags, so a device counts as authorized until
     * setAuthorized(false) is called.
     */
    private boolean authorized = true;

    //#region Package private methods
    Device(BluetoothDevice bluetoothDevice, String advertisedServiceUUID, AdvertisementParser advertisementParser) {
        // Package-private; in the shown code only DeviceManager.addBluetoothDevice creates
        // devices. The explicit resets below repeat the Java defaults, and enabled keeps its
        // default of false.
        this.bluetoothDevice = bluetoothDevice;
        this.advertisedServiceUUID = advertisedServiceUUID;
        this.advertisementParser = advertisementParser;
        this.connected = false;
        this.bluetoothGatt = null;
        this.pairedToAUserWallet = false;
        this.connectionAttempts = 0;
    }
    //#endregion

    //#region Getters
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public AdvertisementParser getAdvertisementParser() {
        return this.advertisementParser;
    }

    public String getAdvertisedServiceUUID() {
        return this.advertisedServiceUUID;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public AccessPacketsSet getPairedAccessPacketSet() {
        return pairedAccessPacketSet;
    }

    public String getReadableName() {
        // When the NFC prefix is present, the name comes back without its first three characters.
        // A null name passes through as null, because hasNfcPrefix returns false for null.
        String deviceName = bluetoothDevice.getName();
        return DeviceUtil.hasNfcPrefix(deviceName) ? deviceName.substring(3) : deviceName;
    }

    public boolean isNfcDevice() {
        return DeviceUtil.hasNfcPrefix(bluetoothDevice.getName());
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public String getPairedAccessPacket() {
        // Returns null until a set has been stored. After that, the switch returns the 63-byte
        // packet for either firmware 10 UUID and the 40-byte packet for any other UUID.
        if (this.pairedAccessPacketSet == null) return null;
        switch (advertisedServiceUUID) {
            case ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID:
            case ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK:
                return this.pairedAccessPacketSet.getAccessPacket63bytes();
            default:
                return this.pairedAccessPacketSet.getAccessPacket40bytes();
        }
    }

    public int getConnectionAttempts() {
        return connectionAttempts;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPairedToAUserWallet() {
        return pairedToAUserWallet;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean accessPacketSetNeedsToBeUpdated() {
        // Mirrors the UUID split in getPairedAccessPacket and asks whether the packet of the
        // matching size is outdated. Unlike that method it reads pairedAccessPacketSet without a
        // null check, so a set must have been stored first.
        switch (advertisedServiceUUID) {
            case ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID:
            case ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK:
                return this.pairedAccessPacketSet.accessPacket63bytesIsOutdated();
            default:
                return this.pairedAccessPacketSet.accessPacket40bytesIsOutdated();
        }
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public int getAvailablePromotionType() {
        // Returns 0 in four cases: there is no packet, the builder yields null, the packet has no
        // unfinished free-drinks promotion, or a machine-bound promotion names a different target.
        // In every other case it returns the packet's promotion type.
        if (getPairedAccessPacket() == null) return 0;
        AccessPacketParser app = new AccessPacketParserBuilder(getPairedAccessPacket()).build();
        if (app == null) return 0;
        if (!app.hasUnfinishedFreeDrinksPromotion()) return 0;
        // For example, a type 3 promotion whose machine value differs from this advertisement's
        // machine id gives 0. A type 6 promotion is compared with the machine type instead. Any
        // type outside 2 to 7 is returned without a check.
        switch (app.getPromotionType()) {
            // promotions bound to a single machine
            case 2:
            case 3:
            case 4:
                if (app.getPromotionMachine() != advertisementParser.getMachineId()) return 0;
                break;
            // promotions bound to a machine type
            case 5:
            case 6:
            case 7:
                if (app.getPromotionMachine() != advertisementParser.getMachineType()) return 0;
                break;
            default:
                break;
        }
        return app.getPromotionType();
    }

    public boolean hasExtendedPacketFirmware() {
        // True for exactly the two firmware 10 UUIDs, the same ones that select the 63-byte
        // packet.
        switch (advertisedServiceUUID) {
            case ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID:
            case ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK:
                return true;
            default:
                return false;
        }
    }

    //#endregion

    //#region Setters
    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setIsPaired(boolean paired) {
        this.pairedToAUserWallet = paired;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void incrementConnectionAttempts() {
        // Only ever increments; nothing in this class resets it to zero.
        connectionAttempts += 1;
    }

    public void setPairedAccessPacketSet(AccessPacketsSet pairedAccessPacketSet) {
        this.pairedAccessPacketSet = pairedAccessPacketSet;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    //#endregion

}
