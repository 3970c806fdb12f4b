/*
 * Builds raw byte frames for an NfcA tag and sends each with transceive, returning the tag's raw
 * reply. Each frame is a one-byte command code followed by its arguments, and writes target one
 * page at a time. Callers must already have connected the tag, and transceive failures propagate
 * as exceptions.
 */
package it.garnotix.myapplication.nfc;

import android.nfc.tech.NfcA;

import it.garnotix.myapplication.util.Util;

class NTAG213_ADPU {

    static byte[] authenticate(NfcA tag, byte[] password) throws Exception {
        byte command = 0x1B;

        return tag.transceive( Util.concatenate( new byte[] {command}, password));
    }

    static byte[] fastReadPage4(NfcA tag) throws Exception {
        // Both argument bytes name the same page, so the reply covers only page 4; fastReadPage7
        // does the same for page 7.
        return tag.transceive( new byte[] {0x3A, 0x04, 0x04});
    }

    static byte[] fastReadPage7(NfcA tag) throws Exception{
        return tag.transceive( new byte[] {0x3A, 0x07, 0x07});
    }

    private static byte[] write(NfcA tag, byte page, byte[] data) throws Exception{
        byte command = (byte) 0xA2;

        return tag.transceive( Util.concatenate( new byte[] {command, page}, data));
    }

    static byte[] writeContent(NfcA tag, byte[] data) throws Exception{
        byte page = 0x07;
        return write( tag, page, data);
    }

    static void setPassword(NfcA tag, byte[] password, byte[] pack) throws Exception {
        byte password_page = 0x2B;
        byte pack_page = 0x2C;
        byte auth0_page = 0x29;
        byte auth1_page = 0x2A;

        write( tag, auth0_page, new byte[] {});
        write( tag, auth1_page, new byte[] {});

        write( tag, password_page, password);
        // PACK seguito da due byte a zero
        write( tag, pack_page, Util.concatenate( pack, new byte[] {0x00, 0x00} ));
    }

}
