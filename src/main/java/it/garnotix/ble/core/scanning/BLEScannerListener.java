/*
 * Callbacks that BLEScanner sends when a scan stops, when it fails, and for each matching result.
 */
package it.garnotix.ble.core.scanning;

import android.bluetooth.le.ScanResult;

public interface BLEScannerListener {

    void scannerStopped();

    void scanFailed(int errorCode);

    void scanResultFound(ScanResult result);

}
