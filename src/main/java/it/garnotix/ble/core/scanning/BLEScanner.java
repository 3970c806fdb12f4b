/*
 * Runs time-limited BLE scans filtered to five advertised service UUIDs and forwards results and
 * state changes to a listener held through a weak reference. startScanning sets the ongoing flag,
 * builds the filters, schedules stopScanning after scanPeriod milliseconds on a Handler, and
 * starts the scan. stopScanning, whether the timer or a caller triggers it, stops the scan, drops
 * pending callbacks, clears the flag and notifies the listener. The inner callback routes each
 * single and batched result to scanResultFound and reports failures. One instance is kept per
 * process until resetInstance clears it.
 */
package it.garnotix.ble.core.scanning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import it.garnotix.ble.core.util.ConstantsBLE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BLEScanner {

    private static BLEScanner instance;

    //#region Attributes
    private static final String LOG_TAG = "BLEScanner";
    /**
     * Weak so the static singleton does not keep the listener alive. Each use reads the reference
     * once and skips the call if the listener has been collected.
     */
    private final WeakReference<BLEScannerListener> delegateWeakReference;
    private final BluetoothLeScanner mBluetoothLEScanner;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first calls getInstance, and the auto-stop runnable runs on that thread.
     */
    private final Handler mHandler;
    private boolean scanIsOngoing = false;
    //#endregion

    //#region ScanCallback
    private final ScanCallback mScanCallback = new SelfBlueScanCallback();

    class SelfBlueScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Only CALLBACK_TYPE_ALL_MATCHES results are forwarded. The first-match and match-lost
            // types, which these scan settings don't request, are only logged.
            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                foundNewResult(scanResult);
            } else {
                Log.i(LOG_TAG, "onScanResult, callbackType: " + callbackType);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult scanResult : results) {
                foundNewResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

            BLEScannerListener delegate = delegateWeakReference.get();

            switch (errorCode) {
                // This code leaves scanIsOngoing unchanged and does not notify the listener.
                case SCAN_FAILED_ALREADY_STARTED:
                    Log.i(LOG_TAG, "Scan failed already started");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                // These codes, and any unknown code, clear the flag before the listener is told.
                // The pending auto-stop timer is not removed, so it will still call stopScanning
                // and produce a scannerStopped callback.
                case SCAN_FAILED_INTERNAL_ERROR:
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(LOG_TAG, "Scan failed, error code: " + errorCode);
                    scanIsOngoing = false;
                    if (null != delegate) {
                        delegate.scanFailed(errorCode);
                    }
                    break;
                default:
                    Log.e(LOG_TAG, "onScanFailed, unexpected errorCode: " + errorCode);
                    scanIsOngoing = false;
                    if (null != delegate) {
                        delegate.scanFailed(errorCode);
                    }
                    break;
            }

        }

        private void foundNewResult(ScanResult result) {
            BLEScannerListener delegate = delegateWeakReference.get();
            if (null != delegate) {
                delegate.scanResultFound(result);
            }
        }

    }
    //#endregion

    //#region Singleton
    public static synchronized BLEScanner getInstance(BLEScannerListener bleScannerListener, BluetoothAdapter bluetoothAdapter) {
        // The arguments are used only on the first call. Later calls return the existing scanner
        // with its original listener and adapter, even if different ones are passed.
        if (BLEScanner.instance == null) {
            BLEScanner.instance = new BLEScanner(bleScannerListener, bluetoothAdapter);
        }
        return BLEScanner.instance;
    }

    private BLEScanner(BLEScannerListener bleScannerListener, BluetoothAdapter bluetoothAdapter) {
        this.delegateWeakReference = new WeakReference<>(bleScannerListener);
        // Fetched once at construction, and that scanner object is reused for every later start
        // and stop.
        this.mBluetoothLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        this.mHandler = new Handler();
    }
    //#endregion

    //#region Getters
    public boolean scanIsOngoing() {
        return scanIsOngoing;
    }
    //#endregion

    //#region Public methods
    public void startScanning(final int scanPeriod) {
        // Set before startScan is called, so scanIsOngoing reports true even when the start later
        // fails through onScanFailed.
        scanIsOngoing = true;

        ScanSettings scanSettings;
        List<ScanFilter> filters = new ArrayList<>();

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        //*******************************************************
        //FILTRI:

        ScanFilter filter;
        // Each filter matches one service UUID, and Android reports a result that matches any
        // filter in the list. A device advertising any of the five UUIDs is therefore delivered.
        ParcelUuid uuid = ParcelUuid.fromString(ConstantsBLE.FIRMWARE_7_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder builder;
        builder = new ScanFilter.Builder();
        builder.setServiceUuid(uuid);
        filter = builder.build();
        filters.add(filter);

        ScanFilter filterv2;
        ParcelUuid uuidv2 = ParcelUuid.fromString(ConstantsBLE.FIRMWARE_8_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder builderv2;
        builderv2 = new ScanFilter.Builder();
        builderv2.setServiceUuid(uuidv2);
        filterv2 = builderv2.build();
        filters.add(filterv2);

        ScanFilter filterv3;
        ParcelUuid uuidv3 = ParcelUuid.fromString(ConstantsBLE.FIRMWARE_9_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder builderv3;
        builderv3 = new ScanFilter.Builder();
        builderv3.setServiceUuid(uuidv3);
        filterv3 = builderv3.build();
        filters.add(filterv3);

        //filtri per attrezzatura con firmware a pacchetto esteso
        ScanFilter filterExtendedA;
        ParcelUuid uuidExtendedA = ParcelUuid.fromString(ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID);
        ScanFilter.Builder builderExtendedA;
        builderExtendedA = new ScanFilter.Builder();
        builderExtendedA.setServiceUuid(uuidExtendedA);
        filterExtendedA = builderExtendedA.build();
        filters.add(filterExtendedA);

        ScanFilter filterExtendedB;
        ParcelUuid uuidExtendedB = ParcelUuid.fromString(ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK);
        ScanFilter.Builder builderExtendedB;
        builderExtendedB = new ScanFilter.Builder();
        builderExtendedB.setServiceUuid(uuidExtendedB);
        filterExtendedB = builderExtendedB.build();
        filters.add(filterExtendedB);

        Log.d(LOG_TAG, "Settato filtro");

        // Posted before the scan starts. It calls stopScanning after scanPeriod milliseconds
        // unless stopScanning or resetInstance removes it first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanning();
            }
        }, scanPeriod);

        mBluetoothLEScanner.startScan(filters, scanSettings, mScanCallback);
    }

    public void stopScanning() {
        Log.d(LOG_TAG, "stopScanning");

        try {
            // stopScan can throw IllegalStateException when the adapter is off. Catching and
            // logging it lets the rest of the cleanup and the listener callback still run.
            mBluetoothLEScanner.stopScan(mScanCallback);
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        // manually remove the pending stop runnable
        mHandler.removeCallbacksAndMessages(null);
        scanIsOngoing = false;

        // The listener is notified on every stop, whether the timer fired or a caller stopped
        // early.
        BLEScannerListener delegate = delegateWeakReference.get();
        if (null != delegate) {
            delegate.scannerStopped();
        }
    }
    //#endregion

    //#region Other methods

    public void resetInstance() {
        // Stops any scan and cancels the timer but, unlike stopScanning, neither clears
        // scanIsOngoing nor notifies the listener. After this call, the next getInstance builds a
        // new scanner with the arguments it receives.
        if (mBluetoothLEScanner != null) {
            try {
                mBluetoothLEScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore: in resetInstance(): " + e.getMessage());
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        BLEScanner.instance = null;
    }
    //#endregion

}
