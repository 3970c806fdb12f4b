/*
 * Authenticates to an NfcA tag with a key, then reads two 4-byte identifiers from pages 4 and 7
 * and packs them into a ReadTagDTO. Each private step wraps one NTAG213_ADPU call, logs and
 * rethrows any transceive exception, and turns a null or wrongly sized reply into a
 * RuntimeException. So authenticateAndReadData either returns both ids or throws. The reads follow
 * authentication in one call sequence on the same tag.
 */
package it.garnotix.myapplication.nfc;

import android.nfc.tech.NfcA;
import android.util.Log;

import it.garnotix.ble.core.util.Converters;
import it.garnotix.myapplication.dto.ReadTagDTO;

import java.util.Arrays;

public class NTAG213_Commands {

    private static final String LOG_TAG = "NTAG213_Commands";

    /**
     * Succeeds only if the reply is exactly two bytes and equal, byte for byte, to expAck; for
     * example, a three-byte reply fails the length check before any comparison.
     */
    private static void authenticate(NfcA tag, byte[] key, byte[] expAck) throws Exception {

        byte[] info;
        try {
            info = NTAG213_ADPU.authenticate(tag, key);
        } catch(Exception e) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con eccezione" + e.getMessage());
            throw e;
        }

        if (info == null) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con response nulla");
            throw new RuntimeException();
        }

        if (info.length != 2) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con response di lunghezza " + info.length);
            throw new RuntimeException();
        }

        if (!Arrays.equals(info, expAck)) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con ACK errato: " + Arrays.toString(info));
            throw new RuntimeException();
        }

    }

    private static int readMachineId(NfcA tag) throws Exception {
        byte[] info;
        try {
            info = NTAG213_ADPU.fastReadPage7(tag);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: lettura fallita con eccezione" + e.getMessage());
            throw e;
        }

        if (info == null) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con response nulla");
            throw new RuntimeException();
        }

        int MACHINE_ID_LENGTH = 4; // Byte della pagina 7
        // A reply other than exactly four bytes is rejected before conversion, so byteArrayToInt
        // only ever receives four bytes.
        if (info.length != MACHINE_ID_LENGTH) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con response di lunghezza " + info.length);
            throw new RuntimeException();
        }
        return Converters.byteArrayToInt(info);
    }

    private static int readMerchantId(NfcA tag) throws Exception {
        byte[] info;
        try {
            info = NTAG213_ADPU.fastReadPage4(tag);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: lettura fallita con eccezione" + e.getMessage());
            throw e;
        }

        if (info == null) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con response nulla");
            throw new RuntimeException();
        }

        int MERCHANT_ID_LENGTH = 4; // Byte della pagina 4
        if (info.length != MERCHANT_ID_LENGTH) {
            Log.e(LOG_TAG, "Errore: autenticazione fallita con response di lunghezza " + info.length);
            throw new RuntimeException();
        }
        return Converters.byteArrayToInt(info);
    }

    /**
     * Authentication runs first, and any failure stops the call before either read. The DTO
     * constructor takes machineId before merchantId, the reverse of the read order.
     */
    public static ReadTagDTO authenticateAndReadData(NfcA tag, byte[] key, byte[] expAck) throws Exception{
        authenticate(tag, key, expAck);
        int merchantId = readMerchantId(tag);
        int machineId = readMachineId(tag);
        return new ReadTagDTO(machineId, merchantId);
    }

}
