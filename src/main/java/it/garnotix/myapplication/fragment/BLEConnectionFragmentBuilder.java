/*
 * Builds the connection screen fragment. The constructor captures a device, a wallet and a
 * balance, and build() copies their values into an argument Bundle that
 * BLEConnectionFragmentStandard reads back in onCreate. The keys written here must match the keys
 * read there.
 */
package it.garnotix.myapplication.fragment;

import android.os.Bundle;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;
import it.garnotix.self_db.model.Wallet;

public class BLEConnectionFragmentBuilder {

    private final int balance;
    private final Device device;
    private final Wallet wallet;

    public BLEConnectionFragmentBuilder(Device device, Wallet wallet, int balance) {
        this.device = device;
        this.wallet = wallet;
        this.balance = balance;
    }

    /**
     * Returns the same drawable whatever machineType is passed.
     */
    public static int getMachineBackgroundByMachineType(int machineType) {
        return R.drawable.background_primary_color;
    }

    /**
     * Always creates the standard implementation. wallet.getDecimalPlaces() is unboxed through
     * intValue(), so a null value throws here.
     */
    public BLEConnectionFragment build() {
        BLEConnectionFragment fragment = new BLEConnectionFragmentStandard();
        Bundle bundle = new Bundle();

        bundle.putInt("balance", balance);
        bundle.putInt("decimalPlaces", wallet.getDecimalPlaces().intValue());
        bundle.putInt("AVAILABLE_PROMOTION_TYPE", device.getAvailablePromotionType());
        bundle.putLong("merchantId", wallet.getMerchantId());
        bundle.putString("currency", wallet.getCurrency());
        bundle.putString("merchantName", wallet.getName());
        bundle.putString("DEVICE_NAME", device.getReadableName());
        bundle.putString("PAIRED_ACCESS_PACKET", device.getPairedAccessPacket());

        fragment.setArguments(bundle);
        return fragment;
    }


}
