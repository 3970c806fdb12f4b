/*
 * Builds advertisement records byte by byte and checks that AdvertisementParser reads the machine
 * values from the manufacturer data. It also checks that the parser throws
 * IllegalArgumentException for records whose structures are missing, cut short or run past the
 * end.
 */
package it.garnotix.ble;

import static org.junit.Assert.*;

import it.garnotix.ble.core.advertisement.AdvertisementParser;
import it.garnotix.ble.core.util.Converters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;

/** The advertisement layout documented in AdvertisementParser. */
public class AdvertisementParserTest {

    /** Flags, one 128-bit service UUID, the name "M1", manufacturer data; padded with zeros to 62 bytes. */
    static byte[] record(String serviceUuid, int merchantId, int machineId, int policyAndLocation, int machineType, long serial) {
        UUID uuid = UUID.fromString(serviceUuid);
        // UUID bytes go in least significant first, and zeros pad the record to 62 bytes.
        ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        // Each structure is length, type, data: 2,01,06 is the flags structure and 17,07 carries
        // the 16 UUID bytes.
        b.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        // Length 13 covers the 0xFF type, two FF bytes and the ten big-endian value bytes written
        // next.
        b.put(new byte[]{3, 0x09, 'M', '1', 13, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}).order(ByteOrder.BIG_ENDIAN);
        b.putShort((short) merchantId).putShort((short) machineId).put((byte) policyAndLocation).put((byte) machineType).putInt((int) serial);
        return b.array();
    }

    @Test
    public void readsTheMachineValues() {
        String hex = Converters.bytesToHex(record("15cee831-f3b1-4713-af20-d6dbdd4c37aa", 0xFF01, 0xA011, 0xCC, 200, 0x10000000L));
        AdvertisementParser parser = new AdvertisementParser(hex);
        assertEquals(0xFF01, parser.getMerchantId());
        assertEquals(0xA011, parser.getMachineId());
        assertEquals("A011", parser.getHexMachineId());
        // 0xCC: the top two bits give policy 3 and the low six bits give location 12.
        assertEquals(3, parser.getPolicy());
        assertEquals(12, parser.getLocationCode());
        assertEquals(200, parser.getMachineType());
        assertEquals(0x10000000L, parser.getSerialNumber());
        // 0xF0000001 has its top bit set, so the serial comes back as this positive long only if
        // it is read as unsigned; the ids above 0x7FFF check the same for two bytes.
        assertEquals(0xF0000001L, new AdvertisementParser(Converters.bytesToHex(
                record("15cee831-f3b1-4713-af20-d6dbdd4c37aa", 1, 2, 3, 4, 0xF0000001L))).getSerialNumber());
    }

    @Test
    public void rejectsMalformedRecords() {
        String hex = Converters.bytesToHex(record("15cee831-f3b1-4713-af20-d6dbdd4c37aa", 345, 17, 0x4C, 3, 1));
        // Hex offset 50 is byte 25, where the manufacturer structure starts; in the third record
        // the length 0x0C leaves the four-byte serial one byte short, and 3F declares 63 bytes in
        // a 62-byte record.
        String[] malformed = {
                hex.substring(0, 50),                                      // no manufacturer data
                hex.substring(0, 66),                                      // manufacturer data cut short
                hex.substring(0, 50) + "0CFFFFFF01590011" + "4C030000" + "0001", // manufacturer data one byte too short
                "3F" + hex.substring(2)};                                  // first structure runs past the end
        for (String record : malformed) {
            try {
                new AdvertisementParser(record);
                fail(record);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
