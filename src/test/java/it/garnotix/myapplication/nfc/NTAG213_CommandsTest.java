/*
 * Tests NTAG213_Commands.authenticateAndReadData against an Ntag213 stub created with a known
 * password and PACK. One read with the right pair returns the tag's merchant and machine ids. A
 * wrong password and a wrong PACK each fail, with different exception types.
 */
package it.garnotix.myapplication.nfc;

import static org.junit.Assert.*;

import android.nfc.tech.NfcA;

import it.garnotix.myapplication.dto.ReadTagDTO;
import stubs.device.Ntag213;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Authentication and reading of a machine's NTAG213 tag (J7). */
@RunWith(RobolectricTestRunner.class)
public class NTAG213_CommandsTest {

    static final byte[] PWD = {0x12, 0x34, 0x56, 0x78};
    static final byte[] PACK = {(byte) 0xAB, (byte) 0xCD};

    static NfcA connected(Ntag213 tag) throws IOException {
        // Each call taps the tag again and opens a new NfcA connection, so a failed attempt does
        // not affect the next one.
        NfcA nfcA = NfcA.get(tag.tap());
        nfcA.connect();
        return nfcA;
    }

    @Test
    public void readsTheIdsOnlyWithTheWalletsPasswordAndPack() throws Exception {
        Ntag213 tag = new Ntag213(PWD, PACK, 345, 17);
        ReadTagDTO read = NTAG213_Commands.authenticateAndReadData(connected(tag), PWD, PACK);
        assertEquals(345, read.getMerchantId());
        assertEquals(17, read.getMachineId());
        try {
            // Only the last password byte differs, and the tag rejects it with an IOException.
            NTAG213_Commands.authenticateAndReadData(connected(tag), new byte[]{0x12, 0x34, 0x56, 0x79}, PACK);
            fail("wrong password");
        } catch (IOException expected) {
        }
        try {
            // The password is right but the PACK the tag returns does not match this one, and that
            // mismatch surfaces as a RuntimeException instead.
            NTAG213_Commands.authenticateAndReadData(connected(tag), PWD, new byte[]{(byte) 0xAB, 0x00});
            fail("wrong PACK");
        } catch (RuntimeException expected) {
        }
    }
}
