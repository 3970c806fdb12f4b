/*
 * Callback with one method, run when a scan stops.
 */
package it.garnotix.myapplication.main_activity;

public interface StopScanListener {
    void scannerStopped();
}
