/*
 * Feeds a grid of BLE devices from a Vector held by reference, turning each device's flags into
 * one row. A row's background depends on whether the device is enabled and authorized, and its
 * label on the readable name. Its icons depend on promotion type, wallet pairing, NFC support and
 * a boolean resource. Every visual piece is set on each bind, so a recycled row never keeps
 * another device's state.
 */
package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;

import java.util.Vector;

public class DeviceAdapter extends BaseAdapter {

    private final Vector<Device> devices;

    public DeviceAdapter(Vector<Device> devices) {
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
        // The position doubles as the id, so ids are not stable when the vector changes order.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        Device currentDevice;

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused. A new one is inflated without a parent, so the layout root's
        // own layout parameters are not applied here.
        if (rowView == null && inflater != null) {
            rowView = inflater.inflate(R.layout.griditemdevice, null);
        }

        // With no recycled row and no inflater there is no view to fill.
        if (rowView == null) {
            return null;
        }

        currentDevice = devices.get(position);

        int availableBackgroundColor = BLEConnectionFragmentBuilder.getMachineBackgroundByMachineType(currentDevice.getAdvertisementParser().getMachineType());

        rowView.setBackgroundResource(currentDevice.isEnabled() && currentDevice.isAuthorized() ?
                availableBackgroundColor : R.color.SelfBlueGray);

        ((AppCompatTextView) rowView.findViewById(R.id.deviceName)).setText(currentDevice.getReadableName() == null ?
                currentDevice.getAddress() : currentDevice.getReadableName());

        AppCompatImageView promotionIcon = rowView.findViewById(R.id.freeDrinksImageView);

        if (devices.get(position).getAvailablePromotionType() == 0) {
            promotionIcon.setVisibility(View.GONE);
        } else {
            promotionIcon.setVisibility(View.VISIBLE);
        }

        int drawableId;
        int visibility;
        AppCompatImageView deviceStateIcon = rowView.findViewById(R.id.grid_item_device_icon_left);
        Space spaceInEmptyImageView = rowView.findViewById(R.id.grid_item_device_space);

        // get logic to establish the icon
        visibility = (currentDevice.isPairedToAUserWallet() &&
                !parent.getContext().getResources().getBoolean(R.bool.show_icon_ok)) ? View.GONE : View.VISIBLE;

        drawableId = currentDevice.isPairedToAUserWallet() ? R.drawable.ic_icon_ok : R.drawable.ic_icon_gear;

        deviceStateIcon.setVisibility(visibility == View.GONE ? View.GONE : View.VISIBLE);
        spaceInEmptyImageView.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
        deviceStateIcon.setImageResource(drawableId);

        AppCompatImageView rightGridIconDrawable = rowView.findViewById(R.id.grid_item_device_icon_right);
        drawableId = currentDevice.isNfcDevice() && currentDevice.isPairedToAUserWallet() ? R.drawable.ic_nfc_connect :
                R.drawable.ic_arrow_right;
        rightGridIconDrawable.setImageResource(drawableId);

        return rowView;
    }


}
