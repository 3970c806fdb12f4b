/*
 * Callbacks through which BLEChannel asks its owner for wallet access packets and network state,
 * and reports scan, service, connection and packet-check results.
 */
package it.garnotix.ble.core;

import android.bluetooth.le.ScanResult;

import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;

import java.util.Map;

public interface BLEChannelListener {

    /**
     * Keys are decimal "locationCode.merchantId", e.g. location 12 and merchant 7 give "12.7";
     * BLEChannel fetches this map anew on each preliminary check of a paired device.
     */
    Map<String, AccessPacketsSet> getKnownLocationCodesAndMerchantIds();
    boolean safelyCheckWifiOrDataEnabled();
    void notifyMachineNotEnabled();
    void perCentDiscountExpired(long advertisementLocationCode, long advertisementMerchantId);
    void selectedDeviceNeedsWalletActivation(String hexMachineId, String hexLocationCode, String hexPolicy, String hexMerchantId);
    /**
     * Sent in place of connecting while a scan runs; BLEChannel then stops the scan and leaves the
     * connect call to the implementer.
     */
    void waitStopScanToStartConnection(BLEConnectionService bleConnectionService, Device device);
    void onScanFailed(int errorCode);
    void onScanResultFound(ScanResult scanResult);
    void onScanStopped();
    void onGattConnected(Device device);
    void onGattDisconnected();
    void onGattConnectionError();
    void onTransactionResponseAvailable(String oldPacket, String requestResponse);
    void onBleServiceBind();
    void onBleServiceUnbind();

    void infoRequired(int infoCode);

    void onConnectionStarted();

    void policyMaskActivationRequired();

    void invalidAccessPacketFound();

    void errorPacketFound();

    void indexOutOfBoundExceptionThrown();
}
