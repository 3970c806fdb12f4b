/*
 * Stand-in for an NTAG213 tag, used by tests; not the real device.
 */
package stubs.device;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The tag's 45 pages of 4 bytes, as the datasheet lays them out: UID in pages 0-2, user memory
 * from page 4 (merchantId there, machineId in page 7, big-endian), AUTH0 = 4 in page 0x29, PROT
 * set in page 0x2A (reads and writes from page 4 need the password), PWD in page 0x2B, PACK in page
 * 0x2C. No NDEF (capability container empty), so Android reports NfcA, MifareUltralight and
 * NdefFormatable.
 * <p>
 * tap() gives a Tag whose NfcA transceive reaches this chip. It answers PWD_AUTH (1B pwd[4]:
 * PACK when the password matches), READ (30 page: 4 pages, rolling over after page 0x2C) and
 * FAST_READ (3A start end: pages start to end); PWD and PACK read as zeros. Any other frame, a wrong
 * password, a page out of range or a protected page (any in the range) before authentication get a NAK, which the
 * NfcA transceive reports as IOException, and put the chip back to IDLE: it stays silent (tag
 * lost) until the next tap. WRITE and the AUTHLIM counter are not modelled.
 */
public class Ntag213 {

    private static final int PAGES = 0x2D, CFG0 = 0x29, CFG1 = 0x2A, PWD = 0x2B, PACK = 0x2C;
    private static final byte PWD_AUTH = 0x1B, READ = 0x30, FAST_READ = 0x3A;
    private static final int[] TECHS = {TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF_FORMATABLE};
    private static int tagsBuilt;

    private final byte[][] pages = new byte[PAGES][4];
    private final Tag tag;
    private boolean authenticated;
    private boolean idle;

    /**
     * @param password 4 bytes
     * @param pack     2 bytes
     */
    public Ntag213(byte[] password, byte[] pack, int merchantId, int machineId) {
        tagsBuilt++;
        byte[] uid = {0x04, 0x21, 0x13, 0x00, 0x00, (byte) (tagsBuilt >> 8), (byte) tagsBuilt};
        pages[0] = new byte[]{uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        pages[1] = Arrays.copyOfRange(uid, 3, 7);
        pages[2] = new byte[]{(byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), 0x48, 0, 0};
        pages[4] = ByteBuffer.allocate(4).putInt(merchantId).array();
        pages[7] = ByteBuffer.allocate(4).putInt(machineId).array();
        pages[CFG0] = new byte[]{0x04, 0, 0, 0x04};
        pages[CFG1] = new byte[]{(byte) 0x80, 0x05, 0, 0};
        pages[PWD] = password.clone();
        pages[PACK] = new byte[]{pack[0], pack[1], 0, 0};

        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x00);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "connect":
                        case "reconnect":
                            authenticated = false;
                            idle = false;
                            return 0;
                        case "transceive":
                            return answer((byte[]) args[1]);
                        case "isPresent":
                        case "isTagUpToDate":
                            return true;
                        case "getTechList":
                            return TECHS;
                        case "getMaxTransceiveLength":
                            return 253;
                    }
                    // Every other INfcTag call gets false, 0 or null and does nothing, where the
                    // device's NFC service would act on it.
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? false : type == int.class ? 0 : null;
                });
        tag = new Tag(uid, TECHS, new Bundle[]{nfcA, new Bundle(), new Bundle()}, 1, tagsBuilt, service);
    }

    /**
     * The tag brought into the phone's field: it powers up (IDLE left, not authenticated) and
     * gives the Tag Android discovers. Robolectric's ShadowBasicTagTechnology keeps connect() to
     * itself, so the Tag comes connected with NfcA, as after NfcA.connect().
     */
    public Tag tap() {
        authenticated = false;
        idle = false;
        tag.setConnectedTechnology(TagTechnology.NFC_A);
        return tag;
    }

    /**
     * The tag held to the phone: the intent the system hands to the activity whose foreground
     * dispatch is on (deliver it with its controller's newIntent), or null when NFC is off, no
     * dispatch is on, or its filters and tech lists take no such tag. The shadow keeps the last
     * disabled activity, so enabling dispatch again on that activity does not count.
     */
    public Intent tapOn(NfcAdapter adapter) {
        ShadowNfcAdapter nfc = Shadow.extract(adapter);
        if (!adapter.isEnabled() || nfc.getEnabledActivity() == null || nfc.getEnabledActivity() == nfc.getDisabledActivity())
            return null;
        String action = null;
        if (nfc.getFilters() == null && nfc.getTechLists() == null)
            action = NfcAdapter.ACTION_TAG_DISCOVERED;
        else if (handles(nfc.getFilters(), NfcAdapter.ACTION_TECH_DISCOVERED) && takesTechs(nfc.getTechLists()))
            action = NfcAdapter.ACTION_TECH_DISCOVERED;
        else if (handles(nfc.getFilters(), NfcAdapter.ACTION_TAG_DISCOVERED))
            action = NfcAdapter.ACTION_TAG_DISCOVERED;
        if (action == null)
            return null;
        PendingIntent pendingIntent = nfc.getIntent();
        return new Intent(((ShadowPendingIntent) Shadow.extract(pendingIntent)).getSavedIntent()).setAction(action)
                .putExtra(NfcAdapter.EXTRA_TAG, tap()).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    private static boolean handles(IntentFilter[] filters, String action) {
        return filters != null && Arrays.stream(filters).anyMatch(f -> f.matchAction(action));
    }

    private boolean takesTechs(String[][] techLists) {
        List<String> techs = Arrays.asList(NfcA.class.getName(), MifareUltralight.class.getName(), NdefFormatable.class.getName());
        return techLists != null && Arrays.stream(techLists).anyMatch(list -> techs.containsAll(Arrays.asList(list)));
    }

    private TransceiveResult answer(byte[] frame) {
        if (idle)
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        if (frame.length == 5 && frame[0] == PWD_AUTH && Arrays.equals(Arrays.copyOfRange(frame, 1, 5), pages[PWD])) {
            authenticated = true;
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, Arrays.copyOf(pages[PACK], 2));
        }
        if (frame.length == 2 && frame[0] == READ && readable(frame[1] & 0xFF, 4))
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages(frame[1] & 0xFF, 4));
        int count = frame.length == 3 ? (frame[2] & 0xFF) - (frame[1] & 0xFF) + 1 : 0;
        if (frame.length == 3 && frame[0] == FAST_READ && (frame[2] & 0xFF) < PAGES && readable(frame[1] & 0xFF, count))
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages(frame[1] & 0xFF, count));
        idle = true;
        authenticated = false;
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    /** Whether count pages from start (rolling over) may be read now: none protected, or authenticated. */
    private boolean readable(int start, int count) {
        if (start >= PAGES || count < 1)
            return false;
        for (int i = 0; i < count; i++)
            if (!authenticated && (pages[CFG1][0] & 0x80) != 0 && (start + i) % PAGES >= (pages[CFG0][3] & 0xFF))
                return false;
        return true;
    }

    /** count pages from start, rolling over to page 0; PWD and PACK read as zeros. */
    private byte[] pages(int start, int count) {
        ByteBuffer data = ByteBuffer.allocate(4 * count);
        for (int i = 0; i < count; i++) {
            int page = (start + i) % PAGES;
            data.put(page == PWD || page == PACK ? new byte[4] : pages[page]);
        }
        return data.array();
    }
}
