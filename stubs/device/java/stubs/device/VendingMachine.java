/*
 * Stand-in for a vending machine (BLE firmware 7-10), used by tests; not the real device.
 */
package stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * A machine on Robolectric's Bluetooth shadows, with its own state: the advertisement, the GATT
 * service with the four characteristics, the access packet it holds and the selections written.
 * <ul>
 * <li>advertise(): a ScanResult (flags, the 128-bit service UUID, the name, 14 bytes of
 * manufacturer data: merchantId, machineId, policy/location, machineType, serialNumber) to each LE
 * scan running on the default adapter whose filters match, and to scans started later.</li>
 * <li>connectGatt to getBluetoothDevice() is answered on the main looper (idle it): the link comes
 * up (or drops with setLinkStatus' status) and the service is discoverable; the CCC writes enable
 * the indications; the packet written to CREDIT is held; writes to SELECTION_INDICATE are kept.</li>
 * <li>insertCoin, vend, refund, bonus play the person at the machine: the held packet gets a new
 * transactionId, the transaction type, item code and price (63 bytes: the balance and the charged
 * price in promotionPrice, a purchase with a running promotion spends one use of it), and is
 * indicated on CREDIT_INDICATE (coins, refunds, bonuses) or SELECTION_INDICATE (vends).</li>
 * </ul>
 * The hash and the date fields are left as held: the machine's key is not known.
 */
public class VendingMachine {

    private static final String CREDIT = "9d8f30d6-3a7e-4129-8847-ad22118ad16c";
    private static final String CREDIT_INDICATE = "ff627610-3e4b-4187-80c6-552cb3232350";
    private static final String SELECTION_INDICATE = "467cc72b-e592-40f6-813d-374a42540d51";
    private static final String ERROR_INDICATE = "256c62bc-dedd-4c5c-b32c-cd9ba6c8c51b";
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PURCHASE = 1, CASH_RECHARGE = 2, REFUND = 3, BONUS = 4;
    private static int machinesBuilt;

    private final String name;
    private final String advertisedServiceUuid;
    private final int merchantId;
    private final int machineId;
    private final int policyAndLocation;
    private final int machineType;
    private final long serialNumber;
    private final BluetoothDevice bluetoothDevice;
    private String servedServiceUuid;
    private int linkStatus = BluetoothGatt.GATT_SUCCESS;

    private BluetoothGattService gattService;
    private BluetoothGatt gatt;
    private final Set<UUID> indicating = new HashSet<>();
    private byte[] accessPacket;
    private final List<String> selections = new ArrayList<>();

    /**
     * @param policyAndLocation bits 7-6 policy, bits 5-0 location code
     * @param serialNumber      0x10000000 advertises a machine not enabled
     */
    public VendingMachine(String name, String serviceUuid, int merchantId, int machineId, int policyAndLocation, int machineType, long serialNumber) {
        this.name = name;
        this.advertisedServiceUuid = serviceUuid;
        this.servedServiceUuid = serviceUuid;
        this.merchantId = merchantId;
        this.machineId = machineId;
        this.policyAndLocation = policyAndLocation;
        this.machineType = machineType;
        this.serialNumber = serialNumber;
        machinesBuilt++;
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("02:56:4D:00:%02X:%02X", machinesBuilt >> 8 & 0xFF, machinesBuilt & 0xFF));
        ShadowBluetoothDevice shadowDevice = Shadow.extract(bluetoothDevice);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::answerConnection);
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /** Advertising PDU and scan response together, padded with zeros to 62 bytes. */
    private byte[] scanRecord() {
        UUID uuid = UUID.fromString(advertisedServiceUuid);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        record.put(new byte[]{13, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}).order(ByteOrder.BIG_ENDIAN);
        record.putShort((short) merchantId).putShort((short) machineId).put((byte) policyAndLocation).put((byte) machineType).putInt((int) serialNumber);
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return record.array();
    }

    public ScanResult scanResult() {
        // The RSSI is always -60, unlike a real scan, where it varies from result to result.
        return new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(scanRecord()), -60, SystemClock.elapsedRealtimeNanos());
    }

    public void advertise() {
        ScanResult result = scanResult();
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            // The result reaches the callback at once on the calling thread, always as
            // CALLBACK_TYPE_ALL_MATCHES, whatever callback type the scan's settings ask for. A
            // real scan delivers later and follows its settings.
            if (scan.scanCallback() != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        scanner.addScanResult(result);
    }

    /** GATT_SUCCESS (the default) brings links up; any other status drops each attempt with it. */
    public void setLinkStatus(int gattStatus) {
        linkStatus = gattStatus;
    }

    /** The GATT service UUID of the next connections, by default the advertised one. */
    public void serveService(String serviceUuid) {
        servedServiceUuid = serviceUuid;
    }

    /** The service of the last connection. */
    public BluetoothGattService getGattService() {
        return gattService;
    }

    /** Hex of the packet held: the one the app wrote on CREDIT, then each transaction's; or null. */
    public String getAccessPacket() {
        return accessPacket == null ? null : hex(accessPacket);
    }

    /** Hex of each write on SELECTION_INDICATE, in order. */
    public List<String> getSelections() {
        return selections;
    }

    /** Cash recharge (type 2) of amount; returns the packet indicated, or null without a session. */
    public String insertCoin(int amount) {
        return transaction(CASH_RECHARGE, 0, amount, CREDIT_INDICATE);
    }

    /** Purchase (type 1); null without a session or when a 63-byte balance does not cover it. */
    public String vend(int itemCode, int price) {
        return transaction(PURCHASE, itemCode, price, SELECTION_INDICATE);
    }

    /** Refund via the machine (type 3). */
    public String refund(int itemCode, int amount) {
        return transaction(REFUND, itemCode, amount, CREDIT_INDICATE);
    }

    /** Bonus recharge (type 4). */
    public String bonus(int amount) {
        return transaction(BONUS, 0, amount, CREDIT_INDICATE);
    }

    /**
     * Indicates hex on the characteristic, if the link is up and the app enabled indications there
     * (e.g. ERROR_INDICATE, or a malformed frame).
     */
    public boolean indicate(String characteristicUuid, String hex) {
        UUID uuid = UUID.fromString(characteristicUuid);
        if (!linkIsUp() || !indicating.contains(uuid))
            return false;
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(uuid);
        byte[] value = bytes(hex);
        characteristic.setValue(value);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        return true;
    }

    private boolean linkIsUp() {
        return gatt != null && !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed();
    }

    private String transaction(int type, int itemCode, int price, String characteristic) {
        if (!linkIsUp() || accessPacket == null || (accessPacket.length != 40 && accessPacket.length != 63))
            return null;
        boolean extended = accessPacket.length == 63;
        ByteBuffer packet = ByteBuffer.wrap(accessPacket.clone());
        int flags = extended ? 15 : 3, transactionId = extended ? 12 : 4, item = extended ? 18 : 13;
        packet.put(flags, (byte) (packet.get(flags) & 0xF8 | type));
        int id = (packet.getInt(transactionId - 1) & 0xFFFFFF) + 1;
        packet.putShort(transactionId, (short) (id >> 8)).put(transactionId + 2, (byte) id);
        packet.putShort(item, (short) itemCode).putShort(item + 2, (short) price);
        if (extended) {
            int charged = price;
            int promotionCounter = packet.get(23) & 0xFF, promotionValue = packet.get(24) & 0xFF;
            if (type == PURCHASE && packet.get(22) != 0 && promotionValue != 0 && promotionCounter > 0) {
                charged = price * (100 - promotionValue) / 100;
                packet.put(23, (byte) (promotionCounter - 1));
            }
            int balance = (packet.getShort(16) & 0xFFFF) + (type == PURCHASE ? -charged : charged);
            if (balance < 0)
                return null;
            packet.putShort(16, (short) balance).putShort(25, (short) charged);
        }
        accessPacket = packet.array();
        indicate(characteristic, hex(accessPacket));
        return hex(accessPacket);
    }

    private void answerConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        shadowGatt.setGattCallback(new MachineSide(shadowGatt.getGattCallback()));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(servedServiceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{CREDIT, CREDIT_INDICATE, SELECTION_INDICATE, ERROR_INDICATE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (linkStatus != BluetoothGatt.GATT_SUCCESS) {
                shadowGatt.getGattCallback().onConnectionStateChange(newGatt, linkStatus, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = newGatt;
            gattService = service;
            indicating.clear();
            accessPacket = null;
            shadowGatt.notifyConnection(bluetoothDevice.getAddress());
        });
    }

    /** Sits between the shadow and the app's callback, to see what the app writes. */
    private class MachineSide extends BluetoothGattCallback {
        /**
         * Only the callbacks overridden here reach the app. Others, such as characteristic or
         * descriptor reads, end in BluetoothGattCallback's empty defaults.
         */
        private final BluetoothGattCallback app;

        MachineSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt)
                gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIG)) {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
                    indicating.add(descriptor.getCharacteristic().getUuid());
                else
                    indicating.remove(descriptor.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String uuid = characteristic.getUuid().toString();
            if (uuid.equals(CREDIT))
                accessPacket = characteristic.getValue().clone();
            else if (uuid.equals(SELECTION_INDICATE))
                selections.add(hex(characteristic.getValue()));
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(g, characteristic, value);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
