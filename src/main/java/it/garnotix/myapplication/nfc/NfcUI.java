/*
 * Shows the app's NFC alert dialogs through an ActivityWithDialogs. One asks the user to enable
 * NFC and, on confirm, opens the system NFC settings screen. The other reports that NFC is absent
 * and passes the click to the caller's listener.
 */
package it.garnotix.myapplication.nfc;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;

import java.lang.ref.WeakReference;

public class NfcUI {

  private static final String LOG_TAG = "NfcUI";

  public static void requestNfcEnabling(final ActivityWithDialogs activity) {
    // The OK button gets the listener that opens settings, while the cancel button gets a null
    // listener.
    activity.showAlertDialog(
        activity.getString(R.string.nfc_need_enabling),
        activity.getString(android.R.string.ok),
        activity.getString(android.R.string.cancel),
        new RequestNfcEnablingClickListener(activity),
        null);
  }

  public static void notifyNfcIsNotPresent(
      final ActivityWithDialogs activity, DialogInterface.OnClickListener listener) {
    activity.showAlertDialog(
        activity.getString(R.string.nfc_absent), activity.getString(android.R.string.ok), listener);
  }


  private static class RequestNfcEnablingClickListener implements DialogInterface.OnClickListener {

    /**
     * Held weakly so that the dialog's listener does not keep the activity from being collected.
     */
    private WeakReference<AppCompatActivity> activityWeakReference;

    RequestNfcEnablingClickListener(AppCompatActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_NFC_SETTINGS);
      // Any failure starting the settings screen is only logged, and the dialog is dismissed
      // either way.
      try {
        activityWeakReference.get().startActivity(intent);
      } catch (Exception ex) {
        Log.d(LOG_TAG, "Errore nell'apertura delle impostazioni NFC: " + ex.getMessage());
      }
      dialog.dismiss();
    }
  }
}
