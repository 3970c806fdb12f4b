/*
 * Shows the device list screen. After inflating its layout, it hands both grids to the hosting
 * activity through DevicesFragmentListener, which is expected to fill them. It also picks the
 * label text from the wallet-count argument. The listener is held weakly and is optional: if the
 * host does not implement it, only an error is logged and the grids are left as inflated.
 */
package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

import java.lang.ref.WeakReference;

public class DevicesFragment extends Fragment {

    private static final String LOG_TAG = "DevicesFragment";

    /**
     * A weak reference, so this field does not keep the activity reachable. It stays null when the
     * host lacks the interface.
     */
    private WeakReference<DevicesFragmentListener> listenerWeakReference;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof DevicesFragmentListener) {
            listenerWeakReference = new WeakReference<>(((DevicesFragmentListener) context));
        } else {
            Log.e(LOG_TAG, "Errore: context non implementa OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_ble_devices, container, false);

        AppCompatTextView notFoundLabel = fragmentView.findViewById(R.id.devicesLabel);

        GridView devicesInfoGrid = fragmentView.findViewById(R.id.devicesInfoGrid);
        GridView devicesGrid = fragmentView.findViewById(R.id.devicesGrid);

        if (listenerWeakReference != null && listenerWeakReference.get() != null) {
            listenerWeakReference.get().onDevicesFragmentViewCreated(devicesInfoGrid, devicesGrid);
        }

        // get number of wallets
        int numOfWallets = getArguments().getInt("NUMBER_OF_WALLETS", 0);

        // change text message based on the number of wallets
        if (numOfWallets == 0) {
            notFoundLabel.setText(R.string.walletActivation);
        } else {
            notFoundLabel.setText(R.string.connectTo);
        }

        return fragmentView;
    }

    public interface DevicesFragmentListener {
        void onDevicesFragmentViewCreated(GridView infoGrid, GridView devicesGrid);
    }
}
