/*
 * Supplies one grid cell per device of the vector shared with DeviceAdapter, reusing its item
 * lookup and replacing only its view with a cell showing the device's name on a background chosen
 * by machine type and state.
 */
package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;

import java.util.Vector;

/**
 * The "info" grid of the devices screen: one cell per device (name and info icon), in the same
 * order and colour as DeviceAdapter's rows, over the same shared vector.
 */
public class DeviceInfoAdapter extends DeviceAdapter {

    public DeviceInfoAdapter(Vector<Device> devices) {
        super(devices);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled cell is reused; a new one is inflated only when there is none.
        if (rowView == null && inflater != null) {
            rowView = inflater.inflate(R.layout.griditemdeviceinfo, null);
        }

        if (rowView == null) {
            return null;
        }

        Device currentDevice = (Device) getItem(position);
        int availableBackgroundColor = BLEConnectionFragmentBuilder.getMachineBackgroundByMachineType(currentDevice.getAdvertisementParser().getMachineType());
        // The machine type colour shows only when the device is both enabled and authorized; any
        // other device gets the grey background.
        rowView.setBackgroundResource(currentDevice.isEnabled() && currentDevice.isAuthorized() ?
                availableBackgroundColor : R.color.SelfBlueGray);
        ((AppCompatTextView) rowView.findViewById(R.id.grid_item_device_info_name)).setText(currentDevice.getReadableName() == null ?
                currentDevice.getAddress() : currentDevice.getReadableName());

        return rowView;
    }
}
