/*
 * Drives one GATT session as a chain of asynchronous Android callbacks, each starting the next
 * step: connection, MTU answer, discovery, one descriptor write per indicated characteristic, then
 * the access packet write. Every callback reads currentDevice and returns early when it is null,
 * so clearing it in failSession or notifyDisconnected silences late callbacks of an ended session.
 * setupCompleted, disconnectRequested and mtuRequested decide how a disconnection or an MTU change
 * is handled, and lastAccessPacket supplies the "old" packet passed to the listener. The listener
 * is held weakly, so a notification is skipped once it is gone.
 */
package it.garnotix.ble.core.connection;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.ConstantsBLE;
import it.garnotix.ble.core.util.Converters;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

/**
 * Bound service that runs the GATT session with one machine at a time.
 * <p>
 * The characteristics sit in the GATT service whose UUID the machine advertises
 * (Device.getAdvertisedServiceUUID). After connect(device):
 * <ol>
 * <li>connectGatt to device.getBluetoothDevice(); once connected, requestMtu(66) so that a 63-byte
 * indication fits, then discoverServices;</li>
 * <li>indications are enabled (CCC descriptor 0x2902 = 02 00), one write at a time, on
 * CREDIT_INDICATE, SELECTION_INDICATE and ERROR_INDICATE;</li>
 * <li>device.getPairedAccessPacket() (40 bytes, or 63 on extended firmware) is written to CREDIT;
 * when the write succeeds the listener hears gattConnected(device).</li>
 * </ol>
 * Then an indication on CREDIT_INDICATE (credit events) or SELECTION_INDICATE (vends) carries the
 * machine's new access packet, passed on as responsePacketAvailable(previous packet, new packet);
 * the previous packet is the one written, then the last response that parsed. An indication on
 * ERROR_INDICATE ends the session with gattConnectionError. writeSelectionOnConnectedDevice writes
 * the selection bytes to SELECTION_INDICATE.
 * <p>
 * A link that drops before the access packet is written is tried again until the device counts
 * MAX_CONNECTION_ATTEMPTS attempts, then gattConnectionError; any other set-up failure gives
 * gattConnectionError at once; a disconnection after gattConnected, or one asked for, gives
 * gattDisconnected.
 */
public class BLEConnectionService extends Service {

    private static final String LOG_TAG = "BLEConnectionService";

    /**
     * The 16-bit descriptor expanded with the Bluetooth base UUID;
     * subscribeNextOrWriteAccessPacket writes ENABLE_INDICATION_VALUE to it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * This order is the subscription order in onServicesDiscovered, and the same three are
     * switched off before a requested disconnection; CREDIT is not here because it is only
     * written.
     */
    private static final String[] INDICATE_CHARACTERISTICS_UUIDS = {
            ConstantsBLE.CHARACTERISTIC_CREDIT_INDICATE_UUID,
            ConstantsBLE.CHARACTERISTIC_SELECTION_INDICATE_UUID,
            ConstantsBLE.CHARACTERISTIC_ERROR_INDICATE_UUID};
    // 63-byte packet plus the 3-byte header of an indication
    private static final int REQUESTED_MTU = 66;

    private final IBinder binder = new SelfBlueBLEServiceBinder();
    /**
     * Starts empty, so every notification is dropped until the bound client calls setObserver.
     */
    private WeakReference<BLEConnectionServiceListener> observerWeakReference = new WeakReference<>(null);

    /**
     * Device of the session in progress; null between sessions.
     */
    private Device currentDevice;
    /**
     * Set only when the access packet write to CREDIT succeeds and reset by each connect call; it
     * gates selection writes and tells a disconnection apart from a drop during set-up that should
     * be retried.
     */
    private boolean setupCompleted;
    /**
     * Makes a disconnection report gattDisconnected instead of retrying or failing.
     */
    private boolean disconnectRequested;
    /**
     * True only while our own MTU request is outstanding, so that only its answer starts
     * discovery.
     */
    private boolean mtuRequested;
    /**
     * Starts as the device's paired packet and then follows each indicated response that parses.
     */
    private String lastAccessPacket;
    /**
     * Characteristics still waiting for their CCC descriptor write; the GATT client runs one
     * operation at a time, so each descriptor is written only after onDescriptorWrite of the
     * previous one.
     */
    private final Deque<BluetoothGattCharacteristic> pendingSubscriptions = new ArrayDeque<>();

    public class SelfBlueBLEServiceBinder extends Binder {
        public void setObserver(BLEConnectionServiceListener observer) {
            // Replaces any earlier listener; the service does not keep it alive.
            observerWeakReference = new WeakReference<>(observer);
        }

        public BLEConnectionService getService() {
            return BLEConnectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes every device DeviceManager holds, not only the current one; clearing
        // currentDevice turns any late GATT callback into a no-op.
        DeviceManager.getInstance().closeAllDevices();
        currentDevice = null;
        super.onDestroy();
    }

    /**
     * @param device dispositivo a cui connettersi; deve avere un set di pacchetti associato
     */
    public void connect(Device device) {
        // Logs one more than the count at entry, since the counter is incremented only below.
        Log.d(LOG_TAG, "connect " + device.getAddress() + ", attempt " + (device.getConnectionAttempts() + 1));
        currentDevice = device;
        setupCompleted = false;
        disconnectRequested = false;
        // Each attempt, retries included, starts again from the device's paired packet, dropping
        // responses kept from an earlier session.
        lastAccessPacket = device.getPairedAccessPacket();
        // Counted before connectGatt, so the retry check sees the attempts made so far; if the
        // maximum were 3, drops after attempts 1 and 2 reconnect and the drop after attempt 3
        // fails the session.
        device.incrementConnectionAttempts();
        BluetoothGatt gatt = device.getBluetoothDevice().connectGatt(this, false, gattCallback);
        // Stored even when null so that later null checks on getBluetoothGatt see the failed
        // attempt.
        device.setBluetoothGatt(gatt);
        if (gatt == null)
            failSession(device, "connectGatt returned null");
    }

    /**
     * @param hexPacket pacchetto di selezione, scritto sulla caratteristica di selezione
     */
    public void writeSelectionOnConnectedDevice(String hexPacket) {
        // Read once so the checks and the write use the same device even if a callback clears
        // currentDevice in the meantime.
        Device device = currentDevice;
        // Before setupCompleted the session is not open and the GATT client may still be busy with
        // subscriptions.
        if (device == null || !setupCompleted || device.getBluetoothGatt() == null) {
            Log.e(LOG_TAG, "Errore: selezione " + hexPacket + " senza un dispositivo connesso");
            return;
        }
        BluetoothGatt gatt = device.getBluetoothGatt();
        BluetoothGattCharacteristic selection = findCharacteristic(gatt, device, ConstantsBLE.CHARACTERISTIC_SELECTION_INDICATE_UUID);
        // A write the stack refuses to start is only logged; a started one reports in
        // onCharacteristicWrite, which for this characteristic only logs the status.
        if (selection == null || !writeHexPacket(gatt, selection, hexPacket))
            Log.e(LOG_TAG, "Errore: selezione " + hexPacket + " non scritta");
    }

    /**
     * Disabilita le indicazioni e disconnette; il listener riceve gattDisconnected
     */
    public void unsubscribeFromBLECharacteristicsAndDisconnect() {
        Device device = currentDevice;
        if (device == null || device.getBluetoothGatt() == null) {
            Log.d(LOG_TAG, "unsubscribeFromBLECharacteristicsAndDisconnect: nessuna connessione");
            return;
        }
        BluetoothGatt gatt = device.getBluetoothGatt();
        // Set before anything else so the disconnection callback reports gattDisconnected rather
        // than retrying.
        disconnectRequested = true;
        if (!device.isConnected()) {
            // Still connecting: no disconnection callback would come
            closeGatt(device);
            notifyDisconnected();
            return;
        }
        // setCharacteristicNotification only changes local delivery; the CCC descriptors on the
        // machine are not rewritten before disconnecting.
        for (String uuid : INDICATE_CHARACTERISTICS_UUIDS) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, device, uuid);
            if (characteristic != null)
                gatt.setCharacteristicNotification(characteristic, false);
        }
        // The resulting STATE_DISCONNECTED callback closes the GATT and, with disconnectRequested
        // set, notifies gattDisconnected.
        gatt.disconnect();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Device device = currentDevice;
            Log.d(LOG_TAG, "onConnectionStateChange status " + status + ", newState " + newState);
            if (device == null)
                return;
            // STATE_CONNECTED with a non-success status falls through and, not being a
            // disconnection, is ignored below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                device.setConnected(true);
                // Set before the request: the answer may arrive before requestMtu returns
                mtuRequested = true;
                // If the MTU request cannot start, discovery goes ahead at once at the default
                // MTU.
                if (!gatt.requestMtu(REQUESTED_MTU)) {
                    mtuRequested = false;
                    if (!gatt.discoverServices())
                        failSession(device, "discoverServices non avviato");
                }
                return;
            }
            // Intermediate states such as connecting or disconnecting need no action.
            if (newState != BluetoothProfile.STATE_DISCONNECTED)
                return;
            // Every disconnection first closes and drops the GATT; then an open or requested
            // session ends with gattDisconnected, a drop during set-up reconnects while the
            // attempt count is under MAX_CONNECTION_ATTEMPTS, and otherwise fails. A session
            // already failed has currentDevice null and stops at the check above.
            closeGatt(device);
            if (setupCompleted || disconnectRequested)
                notifyDisconnected();
            else if (device.getConnectionAttempts() < ConstantsBLE.MAX_CONNECTION_ATTEMPTS)
                connect(device);
            else
                failSession(device, "connessione fallita dopo " + device.getConnectionAttempts() + " tentativi");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(LOG_TAG, "onMtuChanged mtu " + mtu + ", status " + status);
            Device device = currentDevice;
            // Only the answer to our request starts the discovery; the machine may change the MTU too
            if (device == null || !mtuRequested)
                return;
            // Cleared before discovery so a further MTU callback cannot start discovery twice; the
            // MTU status is not checked, so discovery goes on even if the change was refused.
            mtuRequested = false;
            if (!gatt.discoverServices())
                failSession(device, "discoverServices non avviato");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Device device = currentDevice;
            if (device == null)
                return;
            // The session needs the advertised service with its CREDIT characteristic; a failed
            // discovery or a machine without them ends the session at once.
            if (status != BluetoothGatt.GATT_SUCCESS || findCharacteristic(gatt, device, ConstantsBLE.CHARACTERISTIC_CREDIT_UUID) == null) {
                failSession(device, "servizio " + device.getAdvertisedServiceUUID() + " non trovato, status " + status);
                return;
            }
            // Drops characteristics left over from an earlier session that failed halfway.
            pendingSubscriptions.clear();
            for (String uuid : INDICATE_CHARACTERISTICS_UUIDS) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, device, uuid);
                // This routes indications to onCharacteristicChanged locally; the descriptor write
                // queued next enables them on the machine.
                if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                    failSession(device, "caratteristica " + uuid + " non disponibile");
                    return;
                }
                pendingSubscriptions.add(characteristic);
            }
            subscribeNextOrWriteAccessPacket(gatt, device);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Device device = currentDevice;
            if (device == null)
                return;
            // Each successful descriptor write pulls the next queued one; after the third the
            // queue is empty and the access packet write follows.
            if (status != BluetoothGatt.GATT_SUCCESS)
                failSession(device, "iscrizione a " + descriptor.getCharacteristic().getUuid() + " fallita, status " + status);
            else
                subscribeNextOrWriteAccessPacket(gatt, device);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Device device = currentDevice;
            if (device == null)
                return;
            // Any other written characteristic is the selection; its status is logged and never
            // ends the session.
            if (!characteristic.getUuid().toString().equals(ConstantsBLE.CHARACTERISTIC_CREDIT_UUID)) {
                Log.d(LOG_TAG, "scrittura selezione, status " + status);
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failSession(device, "scrittura access packet fallita, status " + status);
                return;
            }
            // Set before gattConnected so that a selection written from inside the listener is
            // accepted.
            setupCompleted = true;
            if (observerWeakReference.get() != null)
                observerWeakReference.get().gattConnected(device);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Device device = currentDevice;
            if (device == null)
                return;
            String hexValue = Converters.bytesToHex(characteristic.getValue());
            // An error indication ends the session; its value only goes to the log.
            if (characteristic.getUuid().toString().equals(ConstantsBLE.CHARACTERISTIC_ERROR_INDICATE_UUID)) {
                failSession(device, "errore dalla macchina: " + hexValue);
                return;
            }
            // lastAccessPacket advances only when the new value builds into an access packet; with
            // P0 written and responses R1 (parses), R2 (does not), R3, the listener gets (P0, R1),
            // (R1, R2), (R1, R3).
            String oldPacket = lastAccessPacket;
            if (new AccessPacketParserBuilder(hexValue).build() != null)
                lastAccessPacket = hexValue;
            if (observerWeakReference.get() != null)
                observerWeakReference.get().responsePacketAvailable(oldPacket, hexValue);
        }
    };

    /**
     * Pops one queued characteristic and starts its descriptor write; the next call comes from
     * onDescriptorWrite. With the queue empty it writes lastAccessPacket to CREDIT as a write with
     * response, answered in onCharacteristicWrite.
     */
    private void subscribeNextOrWriteAccessPacket(BluetoothGatt gatt, Device device) {
        BluetoothGattCharacteristic characteristic = pendingSubscriptions.poll();
        if (characteristic == null) {
            BluetoothGattCharacteristic credit = findCharacteristic(gatt, device, ConstantsBLE.CHARACTERISTIC_CREDIT_UUID);
            if (credit == null || !writeHexPacket(gatt, credit, lastAccessPacket))
                failSession(device, "access packet non scritto");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        // A step that cannot start ends the session, since no callback would come to continue the
        // chain.
        if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) || !gatt.writeDescriptor(descriptor))
            failSession(device, "iscrizione a " + characteristic.getUuid() + " non avviata");
    }

    /**
     * Looks only in the advertised service; null when that service or the characteristic is absent
     * from the discovered services.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, Device device, String characteristicUUID) {
        BluetoothGattService service = gatt.getService(UUID.fromString(device.getAdvertisedServiceUUID()));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    /**
     * False for a null packet or when the stack does not start the write; true only means the
     * write was queued.
     */
    private boolean writeHexPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String hexPacket) {
        if (hexPacket == null)
            return false;
        characteristic.setValue(Converters.hexToBytes(hexPacket));
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Clears the connected flag even without a GATT; afterwards getBluetoothGatt is null, so a
     * second call only resets the flag.
     */
    private void closeGatt(Device device) {
        device.setConnected(false);
        if (device.getBluetoothGatt() != null) {
            device.getBluetoothGatt().close();
            device.setBluetoothGatt(null);
        }
    }

    /**
     * Clearing currentDevice before notifying makes pending GATT callbacks no-ops, so a
     * disconnection after a failure triggers no retry.
     */
    private void failSession(Device device, String reason) {
        Log.e(LOG_TAG, "Errore: " + reason);
        closeGatt(device);
        currentDevice = null;
        if (observerWeakReference.get() != null)
            observerWeakReference.get().gattConnectionError();
    }

    /**
     * Clears the session first so callbacks from the listener see no current device.
     */
    private void notifyDisconnected() {
        currentDevice = null;
        if (observerWeakReference.get() != null)
            observerWeakReference.get().gattDisconnected();
    }
}
