/*
 * Keeps one process-wide registry of scanned devices in a Vector, reached through a lazily created
 * singleton. addBluetoothDevice deduplicates by MAC address, so repeated scan results for the same
 * peripheral return the existing Device with its accumulated state. Lookups by GATT handle or
 * machine id walk the list and return the first match or null. closeAllDevices closes the GATT
 * handles but keeps the devices. deleteAllDevices disconnects and closes each handle and then
 * empties the list.
 */
package it.garnotix.ble.core.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import it.garnotix.ble.core.advertisement.AdvertisementParser;

import java.util.Vector;

public class DeviceManager {

    //#region Singleton
    private static final String LOG_TAG = "DeviceManager";

    private final static Object locker = new Object();
    private static DeviceManager instance;

    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) { // ho bloccato la classe per poter chiamare da più posti l'istanziazione, accertando prima che l'istanza sia effettivamente nulla.
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    private DeviceManager() {
    }
    //#endregion

    //#region Attributes
    private final Vector<Device> scannedDevices = new Vector<>();
    //#endregion

    //#region Public methods
    public Device addBluetoothDevice(BluetoothDevice bluetoothDevice, String advertisedServiceUUID, AdvertisementParser advertisementParser) {
        // Because lookup is by address alone, the UUID and parser passed for a device that is
        // already known are ignored, and the first ones stored stay.
        Device device = getDevice(bluetoothDevice.getAddress());
        if (device == null) {
            device = new Device(bluetoothDevice, advertisedServiceUUID, advertisementParser);
            putDevice(device);
        }
        return device;
    }

    public Vector<Device> getAllDevices() {
        // Returns the backing Vector itself, not a copy, so later additions and the clear in
        // deleteAllDevices are visible through it.
        return scannedDevices;
    }

    public Device getDevice(BluetoothGatt bluetoothGatt) {
        for (Device device : getAllDevices()) {
            // Compares references, so it matches only the exact BluetoothGatt object stored by
            // setBluetoothGatt. Passing null matches the first device that has no handle.
            if (device.getBluetoothGatt() == bluetoothGatt)
                return device;
        }
        return null;
    }

    public Device getDevice(int machineCode) {
        for (Device device : scannedDevices) {
            if (device.getAdvertisementParser().getMachineId() == machineCode) {
                return device;
            }
        }
        return null;
    }

    public void closeAllDevices() {
        for (Device device : this.getAllDevices()) {
            if (device.getBluetoothGatt() != null) {
                device.getBluetoothGatt().close();
                // Clearing the reference after close keeps getDevice(BluetoothGatt) from matching
                // a closed handle.
                device.setBluetoothGatt(null);
            }
        }
    }

    public void deleteAllDevices() {
        for (Device device : this.getAllDevices()) {
            BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                try {
                    bluetoothGatt.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Errore in deleteAllDevices(): eccezione su deviceBluetoothGatt.close() - " + e.getMessage());
                }
            }
        }
        // Every device is dropped even when close threw, so the next scan rebuilds the list from
        // empty.
        scannedDevices.clear();
    }
    //#endregion

    //#region Getters
    public boolean devicesWereFound() {
        return !getAllDevices().isEmpty();
    }
    //#endregion

    //#region Private methods
    private void putDevice(Device device) {
        scannedDevices.add(device);
    }

    private Device getDevice(String deviceAddress) {
        for (Device device : getAllDevices()) {
            if (device.getAddress().equals(deviceAddress))
                return device;
        }
        return null;
    }
    //#endregion
}
