package it.garnotix.ble.core.advertisement;

import it.garnotix.ble.core.util.Converters;

/**
 * Reads the machine values out of a whole BLE scan record, given as hex (two characters per byte,
 * as Converters.bytesToHex gives it).
 * <p>
 * The scan record is the standard list of AD structures, each one
 * {@code [length L][AD type][L-1 data bytes]}; a length byte of 0 ends the list (the padding of
 * the 31-byte advertising and scan response PDUs). A machine advertises, in any order:
 * <ul>
 * <li>0x01 flags, e.g. {@code 02 01 06};</li>
 * <li>0x06/0x07 list of 128-bit service UUIDs (little-endian); the first one is the firmware's
 * service, read by BLEChannel through ScanRecord;</li>
 * <li>0x08/0x09 the device name (read through BluetoothDevice);</li>
 * <li>0xFF manufacturer specific data with the machine values, 14 bytes in all:
 * <pre>
 * byte  0     0x0D   length (type + 12 data bytes)
 * byte  1     0xFF   AD type: manufacturer specific data
 * bytes 2-3          company identifier, little-endian (0xFFFF, not checked)
 * bytes 4-5          merchantId, unsigned big-endian (as in the access packets)
 * bytes 6-7          machineId, unsigned big-endian; getHexMachineId returns these 4 hex characters
 * byte  8            bits 7-6 policy (0-3), bits 5-0 locationCode (0-63), as in the access packets
 * byte  9            machineType (0-255)
 * bytes 10-13        serialNumber, unsigned big-endian; 0x10000000 (ConstantsBLE.DEC_DISABLED)
 *                    means the machine is not enabled
 * </pre></li>
 * </ul>
 * Example: merchant 345, machine 17, policy 1, location 12, type 3, serial 0x00012345 give
 * {@code 0D FF FF FF 01 59 00 11 4C 03 00 01 23 45}.
 * <p>
 * The first manufacturer specific structure is taken. The constructor throws
 * IllegalArgumentException when a structure runs past the end of the record, when there is no
 * manufacturer specific structure, or when it is not 0x0D long.
 */
public class AdvertisementParser {

    private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
    private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 0x0D;
    private static final int POLICY_SHIFT_RIGHT = 6;
    private static final int LOCATION_CODE_MASK = 0x3F;

    private final int merchantId;
    private final String hexMachineId;
    private final int machineId;
    private final long policy;
    private final int locationCode;
    private final int machineType;
    private final long serialNumber;

    public AdvertisementParser(String hexScanRecord) throws IllegalArgumentException {
        byte[] scanRecord = Converters.hexToBytes(hexScanRecord);
        int index = 0;
        // A length byte of 0 is the padding after the last AD structure, so the walk stops there
        // as well as at the end of the array.
        while (index < scanRecord.length && scanRecord[index] != 0) {
            int length = scanRecord[index] & 0xFF;
            // A structure covers bytes index to index + length, so its last byte must lie inside
            // the array. Since length is at least 1 here, this also guarantees that the type byte
            // at index + 1 exists.
            if (index + length >= scanRecord.length)
                throw new IllegalArgumentException("AD structure at byte " + index + " runs past the end of the scan record");
            if ((scanRecord[index + 1] & 0xFF) == MANUFACTURER_SPECIFIC_DATA)
                break;
            // Skips the length byte itself plus the L bytes it counts.
            index += length + 1;
        }
        // The loop ended without a break, so no 0xFF structure was seen before the end or the
        // padding.
        if (index >= scanRecord.length || scanRecord[index] == 0)
            throw new IllegalArgumentException("No manufacturer specific data in the scan record");
        // Together with the bound check above, a 0x0D length guarantees bytes index to index + 13
        // exist, so the substring of 20 hex characters below stays in range.
        if ((scanRecord[index] & 0xFF) != MANUFACTURER_SPECIFIC_DATA_LENGTH)
            throw new IllegalArgumentException("Manufacturer specific data is " + (scanRecord[index] & 0xFF) + " bytes long");

        // Machine values: the 10 bytes after length, type and company identifier
        String data = hexScanRecord.substring(2 * (index + 4), 2 * (index + 14));
        // Hex characters 0-3 of data are bytes 4-5 of the structure. For example "0159" gives
        // merchant 345, in the range 0-65535.
        merchantId = Integer.parseInt(data.substring(0, 4), 16);
        hexMachineId = data.substring(4, 8);
        machineId = Integer.parseInt(hexMachineId, 16);
        int policyAndLocation = Integer.parseInt(data.substring(8, 10), 16);
        // policyAndLocation is 0-255, so the shift leaves 0-3. For example 0x4C gives policy 1 and
        // location 0x4C & 0x3F = 12.
        policy = policyAndLocation >> POLICY_SHIFT_RIGHT;
        locationCode = policyAndLocation & LOCATION_CODE_MASK;
        machineType = Integer.parseInt(data.substring(10, 12), 16);
        // Eight hex characters can reach 0xFFFFFFFF, which is beyond int, so the serial is parsed
        // as a long.
        serialNumber = Long.parseLong(data.substring(12, 20), 16);
    }

    public int getLocationCode() {
        return locationCode;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getMachineId() {
        return machineId;
    }

    public int getMachineType() {
        return machineType;
    }

    public long getPolicy() {
        return policy;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public String getHexMachineId() {
        return hexMachineId;
    }
}
