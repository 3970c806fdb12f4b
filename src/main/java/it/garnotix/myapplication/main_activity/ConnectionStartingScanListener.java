/*
 * Starts a BLE connection to a given device when a scan stops, at most once per listener. After
 * the first connect request the device reference is cleared, so later scannerStopped calls only
 * return.
 */
package it.garnotix.myapplication.main_activity;

import android.util.Log;

import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;

public class ConnectionStartingScanListener implements StopScanListener {

    private BLEConnectionService bleConnectionService;
    private Device device;

    public ConnectionStartingScanListener(BLEConnectionService bleConnectionService,
                                          Device device) {
        this.bleConnectionService = bleConnectionService;
        this.device = device;
    }

    @Override
    public void scannerStopped() {
        // Also covers a listener built with a null device, which never connects.
        if (device == null) {
            return;
        }
        Log.d("ConnectStartScanLstnr", "Lancio richiesta di connessione BLE");
        bleConnectionService.connect(device);

        // Annullo il device in modo che la connessione venga richiesta una sola volta
        device = null;
    }
}
