package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;

import java.util.Vector;

/**
 * The "info" grid of the devices screen: one cell per device (name and info icon), in the same
 * order and colour as DeviceAdapter's rows.
 */
public class DeviceInfoAdapter extends BaseAdapter {

    /**
     * Shared with the caller and with DeviceAdapter, not copied.
     */
    private final Vector<Device> devices;

    public DeviceInfoAdapter(Vector<Device> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (rowView == null && inflater != null) {
            rowView = inflater.inflate(R.layout.griditemdeviceinfo, null);
        }

        if (rowView == null) {
            return null;
        }

        Device currentDevice = devices.get(position);
        int availableBackgroundColor = BLEConnectionFragmentBuilder.getMachineBackgroundByMachineType(currentDevice.getAdvertisementParser().getMachineType());
        rowView.setBackgroundResource(currentDevice.isEnabled() && currentDevice.isAuthorized() ?
                availableBackgroundColor : R.color.SelfBlueGray);
        ((AppCompatTextView) rowView.findViewById(R.id.grid_item_device_info_name)).setText(currentDevice.getReadableName() == null ?
                currentDevice.getAddress() : currentDevice.getReadableName());

        return rowView;
    }
}
