/*
 * Shows the NFC scan layout as a centred dialog sized to 80% of the display width and 70% of its
 * height, recomputed on every resume. When dismissed, it notifies the hosting activity through
 * NfcScanFragmentListener if the activity implements it.
 */
package it.garnotix.myapplication.fragment;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

public class NfcScanFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfc_scan, container, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Window window = getDialog().getWindow();
        Point size = new Point();

        Display dpy = window.getWindowManager().getDefaultDisplay();
        dpy.getSize(size);

        double percentageWidth = 0.8;
        double percentageHeight = 0.7;

        // Example: a 1080 x 1920 display gives an 864 x 1344 dialog; the int casts truncate any
        // fraction.
        int dialogWidth = (int) (size.x * percentageWidth);
        int dialogHeight = (int) (size.y * percentageHeight);

        window.setLayout(dialogWidth, dialogHeight);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Notifies before the superclass handles the dismiss, and only when the host implements
        // the interface.
        if (getActivity() instanceof NfcScanFragmentListener) {
            ((NfcScanFragmentListener) getActivity()).onNfcFragmentDismiss();
        }

        super.onDismiss(dialog);
    }

    public interface NfcScanFragmentListener {
        void onNfcFragmentDismiss();
    }
}
