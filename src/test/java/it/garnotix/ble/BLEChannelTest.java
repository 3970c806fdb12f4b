/*
 * Drives BLEChannel with advertisements from VendingMachine and checks what DeviceManager
 * registers, which listener callbacks the preliminary check raises, and the GATT session once
 * BLEConnectionService is bound. The listener is a reflective proxy: it answers the two queries
 * the channel makes and records every other call, with its String arguments, in calls, which the
 * tests compare as ordered lists. The channel and DeviceManager are shared instances, so setUp
 * installs the listener and the known packets. tearDown unbinds and resets the channel and empties
 * the devices before the next test.
 */
package it.garnotix.ble;

import static it.garnotix.ble.AccessPacketTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import it.garnotix.ble.core.BLEChannel;
import it.garnotix.ble.core.BLEChannelListener;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.connection.BLEConnectionService;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;
import stubs.device.VendingMachine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Advertisements through BLEChannel into DeviceManager, the preliminary checks, and the GATT session of BLEConnectionService. */
@RunWith(RobolectricTestRunner.class)
public class BLEChannelTest {

    static final String FW7 = ConstantsBLE.FIRMWARE_7_ADVERTISED_SERVICE_UUID;
    static final String FW10 = ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID;
    /**
     * The top two bits give policy 1 and the low six give location 12; with merchant 345 this
     * matches the wallet key 12.345.
     */
    static final int POLICY1_LOCATION12 = 0x4C;

    final List<String> calls = new ArrayList<>();
    final Map<String, AccessPacketsSet> wallets = new HashMap<>();
    /**
     * Object methods are answered without being recorded, so the proxy can be hashed, compared and
     * printed; every other method is recorded and returns null.
     */
    final BLEChannelListener listener = (BLEChannelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{BLEChannelListener.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getKnownLocationCodesAndMerchantIds": return wallets;
                    case "safelyCheckWifiOrDataEnabled": return true;
                    case "hashCode": return 0;
                    case "equals": return false;
                    case "toString": return "listener";
                }
                String strings = args == null ? "" : Arrays.stream(args).filter(a -> a instanceof String)
                        .map(String::valueOf).collect(Collectors.joining(","));
                calls.add(method.getName() + (strings.isEmpty() ? "" : "(" + strings + ")"));
                return null;
            });
    Application app;
    BLEChannel channel;
    VendingMachine machine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        channel = BLEChannel.getSharedInstance(listener);
        // Keys are location, a dot, then merchant; this set holds P40 and P63 with no last
        // transaction, so neither slot is outdated.
        wallets.put("12.345", new AccessPacketsSet(7, P40, P63, null));
        channel.setKnownAccessPackets(wallets);
    }

    @After
    public void tearDown() {
        // Without these two steps the shared channel and the device list would carry over into the
        // next test.
        channel.unbindBLEServiceAndResetBLEChannelInstance(app);
        DeviceManager.getInstance().deleteAllDevices();
    }

    /** Hands the advertisement of a new machine (id 17) to the channel; returns the registered Device, or null. */
    Device advertise(String name, String uuid, int merchantId, int policyAndLocation, long serial) {
        // Every machine advertises id 17 and machine type 3; only the name, service UUID,
        // merchant, policy/location byte and serial vary.
        machine = new VendingMachine(name, uuid, merchantId, 17, policyAndLocation, 3, serial);
        channel.scanResultFound(machine.scanResult());
        // Matches by Bluetooth device, so a null result means the channel did not register the
        // advertisement.
        return DeviceManager.getInstance().getAllDevices().stream()
                .filter(d -> d.getBluetoothDevice().equals(machine.getBluetoothDevice())).findFirst().orElse(null);
    }

    String check(Device device) {
        calls.clear();
        // calls is cleared first, so a failed check returns only the callbacks it raised, joined
        // with semicolons, or an empty string when it raised none.
        boolean passed = channel.performPreliminaryDeviceCheck(device);
        return passed ? "passed" : String.join(";", calls);
    }

    @Test
    public void advertisementsSetPairingEnablingAndAuthorization() {
        Device paired = advertise("nfcBar", FW7, 345, POLICY1_LOCATION12, 0x00012345L);
        // The wallet lookup is answered by the proxy and not recorded, so onScanResultFound is the
        // only entry.
        assertEquals(Arrays.asList("onScanResultFound"), calls);
        assertEquals(FW7, paired.getAdvertisedServiceUUID());
        assertTrue(paired.isPairedToAUserWallet() && paired.isEnabled() && paired.isAuthorized());
        assertSame(wallets.get("12.345"), paired.getPairedAccessPacketSet());
        // The nfc prefix in the name marks an NFC device and is dropped from the readable name.
        assertTrue(paired.isNfcDevice());
        assertEquals("Bar", paired.getReadableName());
        assertSame(paired, DeviceManager.getInstance().getDevice(17));

        // Policy 0 in 0x0C authorises whatever the packet's policy; 0x8C is policy 2 against the
        // packet's policy 1, and the DEC_DISABLED serial leaves that machine disabled.
        assertTrue(advertise("M", FW7, 345, 0x0C, 1).isAuthorized());           // advertised policy 0: any packet
        Device otherPolicy = advertise("M", FW7, 345, 0x8C, ConstantsBLE.DEC_DISABLED);
        assertFalse(otherPolicy.isAuthorized() || otherPolicy.isEnabled());
        // Merchant 346 makes the key 12.346, which no wallet has, so the machine is not paired.
        assertFalse(advertise("M", FW7, 346, POLICY1_LOCATION12, 1).isPairedToAUserWallet());

        // dropped: unconfigured machine, malformed record
        assertNull(advertise(" SELFBLUE 2.0 ", FW7, 345, POLICY1_LOCATION12, 1));
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:55:01");
        // Cut at byte 25, before the manufacturer structure: the scan raises no callback, and the
        // device count stays at the four machines registered above.
        byte[] noManufacturerData = Arrays.copyOf(AdvertisementParserTest.record(FW7, 345, 17, 0x4C, 3, 1), 25);
        calls.clear();
        channel.scanResultFound(new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(noManufacturerData), -60, 0));
        assertEquals(4, DeviceManager.getInstance().getAllDevices().size());
        assertTrue(calls.isEmpty());
    }

    /** A later screen asking for the shared channel with its own listener gets its callbacks. */
    @Test
    public void theSharedChannelCallsTheLatestListener() throws Exception {
        List<String> later = new ArrayList<>();
        BLEChannelListener next = (BLEChannelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BLEChannelListener.class}, (proxy, method, args) -> {
                    later.add(method.getName());
                    return null;
                });
        // The same instance comes back, but from now on callbacks reach only the new listener.
        assertSame(channel, BLEChannel.getSharedInstance(next));
        advertise("M", FW7, 345, POLICY1_LOCATION12, 1);
        assertEquals(Arrays.asList("onScanResultFound"), later);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void preliminaryChecks() {
        assertEquals("notifyMachineNotEnabled", check(advertise("M", FW7, 345, POLICY1_LOCATION12, ConstantsBLE.DEC_DISABLED)));
        // The arguments are the machine id as four hex digits, location 12 as c, policy 1 and
        // merchant 346 as 15a.
        assertEquals("selectedDeviceNeedsWalletActivation(0011,c,1,15a)", check(advertise("M", FW7, 346, POLICY1_LOCATION12, 1)));
        assertEquals("policyMaskActivationRequired", check(advertise("M", FW7, 345, 0x8C, 1)));
        // the packet the firmware uses must be the newest: a 63-byte last transaction outdates the 40-byte packet only
        wallets.put("12.345", new AccessPacketsSet(7, P40, P63, p63("A9", "020364")));
        // This FW7 device uses the 40-byte packet, which the 63-byte last transaction has
        // outdated.
        assertEquals("invalidAccessPacketFound", check(advertise("M", FW7, 345, POLICY1_LOCATION12, 1)));
        // The FW10 device uses the 63-byte packet, which the last transaction has just refreshed;
        // the check still fails, with no callback, while no service is bound.
        assertEquals("", check(advertise("M", FW10, 345, POLICY1_LOCATION12, 1)));   // no service bound yet
        wallets.put("12.345", new AccessPacketsSet(7, P40, P63, P40));
        // Now a 40-byte last transaction outdates the 63-byte packet that FW10 relies on.
        assertEquals("invalidAccessPacketFound", check(advertise("M", FW10, 345, POLICY1_LOCATION12, 1)));
        wallets.put("12.345", new AccessPacketsSet(7, P40, p63("A9", "020032"), null));
        // 020032 is the used-up per-cent promotion from AccessPacketTest.
        assertEquals("perCentDiscountExpired", check(advertise("M", FW10, 345, POLICY1_LOCATION12, 1)));
        wallets.put("12.345", new AccessPacketsSet(7, P40, DEFAULT63, null));
        // The default 63-byte sentinel fails the check even for a FW7 device.
        assertEquals("invalidAccessPacketFound", check(advertise("M", FW7, 345, POLICY1_LOCATION12, 1)));
        wallets.put("9.9", new AccessPacketsSet(8, ERR40, P63, null));
        // The error packet sits in another wallet, 9.9, yet it fails the check for this device and
        // is reported rather than the default packet still in 12.345.
        assertEquals("errorPacketFound", check(advertise("M", FW7, 345, POLICY1_LOCATION12, 1)));
    }

    /** Binds the real service the way BLEChannel does. */
    void bindService() {
        BLEConnectionService service = Robolectric.setupService(BLEConnectionService.class);
        // Registers the service's binder for its component so that the channel's bindService
        // connects to this instance; idling the main looper delivers the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEConnectionService.class), service.onBind(new Intent()));
        channel.bindBLEService(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gattSessionWritesThePacketAndPassesOldAndNewPackets() {
        bindService();
        assertEquals(Arrays.asList("onBleServiceBind"), calls);
        // A 63-byte last transaction newer than P63, with promotion counter 5.
        String lastTransaction = p63("A9", "020564");
        wallets.put("12.345", new AccessPacketsSet(7, P40, P63, lastTransaction));
        Device device = advertise("M", FW10, 345, POLICY1_LOCATION12, 1);
        // With FW10 and the last transaction filling the 63-byte slot, nothing the device uses is
        // outdated and the check passes.
        assertEquals("passed", check(device));
        channel.executeBleConnection(device);
        // Kept before idling because the disconnect later drops the device's reference, and this
        // same object must then be closed.
        BluetoothGatt gatt = device.getBluetoothGatt();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onConnectionStarted", "onGattConnected"), calls);
        assertTrue(device.isConnected());
        // The machine received the last transaction, the newest 63-byte packet, not the P63 held
        // in the slot.
        assertEquals(lastTransaction, machine.getAccessPacket());
        // Every characteristic except the credit one has indications enabled on its first
        // descriptor.
        for (BluetoothGattCharacteristic c : machine.getGattService().getCharacteristics())
            if (!c.getUuid().toString().equals(ConstantsBLE.CHARACTERISTIC_CREDIT_UUID))
                assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, c.getDescriptors().get(0).getValue());

        calls.clear();
        String coin = machine.insertCoin(100);
        String vend = machine.vend(4, 100);
        machine.indicate(ConstantsBLE.CHARACTERISTIC_CREDIT_INDICATE_UUID, "0102");
        String coin2 = machine.insertCoin(100);
        // Each response is passed with the packet before it: first the written access packet, then
        // the previous response. The credit indication 0102 is passed on but does not become the
        // old packet, so coin2 is paired with vend.
        assertEquals(Arrays.asList("onTransactionResponseAvailable(" + lastTransaction + "," + coin + ")",
                "onTransactionResponseAvailable(" + coin + "," + vend + ")",
                "onTransactionResponseAvailable(" + vend + ",0102)",
                "onTransactionResponseAvailable(" + vend + "," + coin2 + ")"), calls);

        channel.writeSelectionPacket("000A03");
        assertEquals(Arrays.asList("000A03"), machine.getSelections());

        calls.clear();
        // Disconnecting closes the GATT, marks the device as not connected and clears its GATT
        // reference.
        channel.unsubscribeFromBLECharacteristicsAndDisconnect();
        assertEquals(Arrays.asList("onGattDisconnected"), calls);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(device.isConnected());
        assertNull(device.getBluetoothGatt());
    }

    @Test
    public void failedLinksAreRetriedAndMachineErrorsEndTheSession() {
        bindService();
        Device device = advertise("M", FW7, 345, POLICY1_LOCATION12, 1);
        calls.clear();
        machine.setLinkStatus(133);
        channel.executeBleConnection(device);
        // Each failed link closes its GATT and retries as one main-looper task, raising the
        // attempt count up to MAX_CONNECTION_ATTEMPTS.
        for (int attempt = 1; attempt <= ConstantsBLE.MAX_CONNECTION_ATTEMPTS; attempt++) {
            assertEquals(attempt, device.getConnectionAttempts());
            BluetoothGatt gatt = device.getBluetoothGatt();
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertTrue(shadowOf(gatt).isClosed());
        }
        // The listener hears of the failure once, after the last attempt.
        assertEquals(Arrays.asList("onConnectionStarted", "onGattConnectionError"), calls);
        assertNull(device.getBluetoothGatt());

        // a machine without the advertised service's characteristics, then one that indicates an error
        calls.clear();
        machine.setLinkStatus(BluetoothGatt.GATT_SUCCESS);
        // The machine now serves the FW10 service to a device that advertised FW7, and that
        // connection ends in onGattConnectionError.
        machine.serveService(FW10);
        channel.executeBleConnection(device);
        shadowOf(Looper.getMainLooper()).idle();
        machine.serveService(FW7);
        channel.executeBleConnection(device);
        BluetoothGatt gatt = device.getBluetoothGatt();
        shadowOf(Looper.getMainLooper()).idle();
        // With no last transaction, the FW7 machine receives P40.
        assertEquals(P40, machine.getAccessPacket());
        // An indication on the error characteristic ends the session and closes the GATT.
        machine.indicate(ConstantsBLE.CHARACTERISTIC_ERROR_INDICATE_UUID, "01");
        assertEquals(Arrays.asList("onConnectionStarted", "onGattConnectionError", "onConnectionStarted", "onGattConnected", "onGattConnectionError"), calls);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
