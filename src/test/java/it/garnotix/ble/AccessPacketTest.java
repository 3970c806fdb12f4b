/*
 * Checks AccessPacketParserBuilder against hex packets built by hand: the fields of the 40- and
 * 63-byte layouts, the corrected price and promotion flags of the 63-byte form, and the packet
 * type given to null, empty, sentinel, error and wrong-length strings. It also checks the rules
 * AccessPacketsSet applies to its two slots and its last transaction. P40 and P63 carry the same
 * ids, so both layouts are checked against the same expected values. p63 makes variants of P63 by
 * swapping only the flags and promotion bytes. BLEChannelTest imports these constants statically.
 */
package it.garnotix.ble;

import static org.junit.Assert.*;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketType;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading 40/63-byte access packets and the rules of AccessPacketsSet. */
@RunWith(RobolectricTestRunner.class)
public class AccessPacketTest {

    /**
     * Sixteen bytes written as 32 hex digits; both packets end with it, and getEncryptedHashCode
     * returns it unchanged.
     */
    static final String HASH = "0123456789ABCDEF0123456789ABCDEF";
    // account 0x102, flags A9 (enabled, packet 5, purchase), transaction 0x10, device 0x203, merchant 345,
    // item 7, price 50, machine 17, policy 1 / location 12
    static final String P40 = "000102" + "A9" + "000010" + "00" + "000203" + "0159" + "0007" + "0032" + "0011" + "4C" + "00000000" + HASH;
    // firmware 10, same ids; balance 500, promotion type 2, counter 3, value 100 (free drinks), promotion price 40
    static final String P63 = "0A" + "0159" + "000203" + "0011" + "4C" + "000102" + "000010" + "A9" + "01F4" + "0007" + "0032"
            + "02" + "03" + "64" + "0028" + "0011" + "0007" + "000000000000" + "000000000000" + "00000000" + HASH;
    /**
     * Keeps the length of P40 but overwrites its first ten bytes (20 hex digits) with FF, which
     * getPacketType reports as ERROR_PACKET_40_BYTES; ERR63 does the same to P63.
     */
    static final String ERR40 = "FFFFFFFFFFFFFFFFFFFF" + P40.substring(20);
    static final String ERR63 = "FFFFFFFFFFFFFFFFFFFF" + P63.substring(20);
    /**
     * Not hex: the builder recognises this exact text as the default 63-byte packet, and
     * AccessPacketsSet files it under the 63-byte slot.
     */
    static final String DEFAULT63 = "Default packet 63 bytes";

    /** 63-byte packet with the flags byte (B15) and the promotion bytes B22-B24 replaced. */
    static String p63(String flags, String promotion) {
        // Hex offsets are twice byte offsets, so characters 30-31 are B15 and 44-49 are B22-B24;
        // for example p63("AA", "020364") changes only the flags and keeps promotion type 2,
        // counter 3 and value 100.
        return P63.substring(0, 30) + flags + P63.substring(32, 44) + promotion + P63.substring(50);
    }

    @Test
    public void reads40BytePacket() {
        // P40 is read as account 000102, flags A9, transaction 000010, device 000203, merchant
        // 0159 = 345, item 7, price 0032 = 50 and machine 0011 = 17, then 4C, whose top two bits
        // give policy 1 and whose low six bits give location 12.
        AccessPacketParser p = new AccessPacketParserBuilder(P40).build();
        assertEquals(0x102, p.getAccountId());
        assertEquals(1, p.getAccountEnabled());
        assertEquals(5, p.getPacketNumber());
        assertEquals(1, p.getTransactionType());
        assertEquals(0x10, p.getTransactionId());
        assertEquals(0x203, p.getDeviceId());
        assertEquals(345, p.getMerchantId());
        assertEquals(7, p.getItemCode());
        assertEquals(50, p.getItemPrice());
        assertEquals(50, p.getCorrectedPrice());
        assertEquals(17, p.getMachineID());
        assertEquals(1, p.getPolicy());
        assertEquals(12, p.getLocationCode());
        assertEquals(HASH, p.getEncryptedHashCode());
        assertFalse(p.hasPerCentPromotion());
    }

    @Test
    public void reads63BytePacketAndItsPromotions() {
        // The 63-byte layout puts the same fields in another order, starting with firmware byte
        // 0A, so equal results show that each offset is read from its own layout.
        AccessPacketParser p = new AccessPacketParserBuilder(P63).build();
        assertEquals(345, p.getMerchantId());
        assertEquals(0x203, p.getDeviceId());
        assertEquals(17, p.getMachineID());
        assertEquals(1, p.getPolicy());
        assertEquals(12, p.getLocationCode());
        assertEquals(0x102, p.getAccountId());
        assertEquals(0x10, p.getTransactionId());
        assertEquals(5, p.getPacketNumber());
        assertEquals(7, p.getItemCode());
        assertEquals(50, p.getItemPrice());
        assertEquals(HASH, p.getEncryptedHashCode());
        assertEquals(2, p.getPromotionType());
        assertEquals(3, p.getPromotionCounter());
        assertEquals(17, p.getPromotionMachine());
        assertEquals(7, p.getPromotionItem());
        // purchase: promotion price; cash recharge: item price; unknown type 0: 0
        assertEquals(40, p.getCorrectedPrice());
        // AA and A8 differ from A9 only in the bits the layout comment maps to the transaction
        // type: cash recharge AA gives the item price 50, and type 0 (A8) gives 0.
        assertEquals(50, new AccessPacketParserBuilder(p63("AA", "020364")).build().getCorrectedPrice());
        assertEquals(0, new AccessPacketParserBuilder(p63("A8", "020364")).build().getCorrectedPrice());
        assertTrue(p.hasFreeDrinksPromotion());
        assertTrue(p.hasUnfinishedFreeDrinksPromotion());
        assertFalse(p.hasFullyUsedPerCentPromotion());
        // Promotion 020032 is type 2 with counter 0 and value 50: it counts as a used-up per-cent
        // promotion, not as free drinks, unlike the value 0x64 = 100 in P63.
        AccessPacketParser usedPerCent = new AccessPacketParserBuilder(p63("A9", "020032")).build();
        assertTrue(usedPerCent.hasFullyUsedPerCentPromotion());
        assertFalse(usedPerCent.hasFreeDrinksPromotion());
        // Promotion type 0 gives no per-cent promotion, whatever the counter and value.
        assertFalse(new AccessPacketParserBuilder(p63("A9", "000364")).build().hasPerCentPromotion());
    }

    @Test
    public void classifiesPacketsAndBuildsNoParserForBadOnes() {
        assertEquals(AccessPacketType.LENGTH_40_BYTES, AccessPacketParserBuilder.getPacketType(P40));
        assertEquals(AccessPacketType.LENGTH_63_BYTES, AccessPacketParserBuilder.getPacketType(P63));
        // Each string pairs with the type at the same index; P40 + "00" is 41 bytes. build returns
        // null for every one of them.
        String[] bad = {null, "", DEFAULT63, ERR40, ERR63, P40 + "00"};
        AccessPacketType[] types = {AccessPacketType.NULL, AccessPacketType.EMPTY, AccessPacketType.DEFAULT_PACKET_63_BYTES,
                AccessPacketType.ERROR_PACKET_40_BYTES, AccessPacketType.ERROR_PACKET_63_BYTES, AccessPacketType.WRONG_LENGTH};
        for (int i = 0; i < bad.length; i++) {
            assertEquals(types[i], AccessPacketParserBuilder.getPacketType(bad[i]));
            assertNull(bad[i], new AccessPacketParserBuilder(bad[i]).build());
        }
    }

    @Test
    public void packetsSetRules() {
        // the last transaction replaces the slot of its length and makes the other one outdated
        AccessPacketsSet last63 = new AccessPacketsSet(1, P40, "", P63);
        // The arguments are an id, the 40-byte slot, the 63-byte slot and the last transaction;
        // here P63 fills the empty 63-byte slot, which is why no empty packet is reported.
        assertEquals(P63, last63.getAccessPacket63bytes());
        assertTrue(last63.accessPacket40bytesIsOutdated());
        assertFalse(last63.accessPacket63bytesIsOutdated());
        assertFalse(last63.hasAnEmptyPacket() || last63.hasAWrongLengthPacket() || last63.hasAnErrorPacket());
        // ERR40 in the 40-byte slot is replaced by the 40-byte last transaction.
        AccessPacketsSet last40 = new AccessPacketsSet(1, ERR40, P63, P40);
        assertEquals(P40, last40.getAccessPacket40bytes());
        assertTrue(last40.accessPacket63bytesIsOutdated());
        assertFalse(last40.accessPacket40bytesIsOutdated());
        AccessPacketsSet none = new AccessPacketsSet(1, P40, P63, null);
        assertFalse(none.accessPacket40bytesIsOutdated() || none.accessPacket63bytesIsOutdated());
        // an error packet as last transaction outdates both slots
        AccessPacketsSet lastError = new AccessPacketsSet(1, P40, P63, ERR63);
        assertTrue(lastError.hasAnErrorPacket());
        assertTrue(lastError.accessPacket40bytesIsOutdated() && lastError.accessPacket63bytesIsOutdated());
        assertTrue(new AccessPacketsSet(1, ERR40, P63, null).hasAnErrorPacket());
        // An error packet has a valid length, so it does not count as a wrong-length packet.
        assertFalse(new AccessPacketsSet(1, ERR40, P63, null).hasAWrongLengthPacket());
        // empty, missing and wrong-length packets
        assertTrue(new AccessPacketsSet(1, "", P63, null).hasAnEmptyPacket());
        assertTrue(new AccessPacketsSet(1, P40, P63, "").hasAnEmptyPacket());
        // A null slot counts as a wrong length, not as empty.
        assertFalse(new AccessPacketsSet(1, P40, null, null).hasAnEmptyPacket());
        assertTrue(new AccessPacketsSet(1, P40, null, null).hasAWrongLengthPacket());
        assertTrue(new AccessPacketsSet(1, P63, P63, null).hasAWrongLengthPacket());
        assertTrue(new AccessPacketsSet(1, P40, P63, "ABCD").hasAWrongLengthPacket());
        // the default 63-byte sentinel, in its slot or as last transaction
        assertTrue(new AccessPacketsSet(1, P40, DEFAULT63, null).hasDefaultExtendedPacket());
        AccessPacketsSet lastDefault = new AccessPacketsSet(1, P40, P63, DEFAULT63);
        assertEquals(DEFAULT63, lastDefault.getAccessPacket63bytes());
        assertTrue(lastDefault.hasDefaultExtendedPacket());
        // As last transaction the sentinel replaces the 63-byte slot and is not counted as a wrong
        // length, although it is not 126 hex digits.
        assertFalse(lastDefault.hasAWrongLengthPacket());
    }
}
