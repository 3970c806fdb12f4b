package it.garnotix.myapplication.main_activity;

import android.util.Log;

/**
 * StopScanListener "vuoto", che si limita a loggare l'arresto dello scan.
 */
public class DummyStopScanListener implements StopScanListener {

    @Override
    public void scannerStopped() {
        Log.v("DummyStopScanListener", "scannerStopped()");
    }
}
