/*
 * Feeds QR codes to QrCodeActivity by handing each code, through QrScanner, to the activity's own
 * BarcodeDetector, which is read by reflection. summary prepares a user, a zero-balance local
 * wallet, camera permission and a camera feature, then opens SummaryActivity. scan goes from the
 * summary's QR button through the confirmation dialog and waits for the answer. The tests cover
 * voucher recharges and their refusals, the same code seen over several frames, the block on
 * unsent transactions, and policy codes and their refusals.
 */
package it.garnotix.myapplication.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import stubs.device.QrScanner;

/** J26: a scanned voucher recharges the wallet (E10), a scanned policy code activates its policy (E11); refused codes give their messages. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    /**
     * Both are set by summary and read by the tests afterwards.
     */
    private DBManager db;
    private int wallet;

    private SummaryActivity summary(String email) throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user(email);
        wallet = backend.wallet(token);
        db = BackendStandIn.db();
        db.insertWallet(BackendStandIn.localWallet(wallet, 0));
        BackendStandIn.prefs(token, email);
        // Grants the camera permission and declares a camera so the QR screen finds both when it
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("accountId", wallet);
        return Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
    }

    /** Summary's QR button, the camera seeing the code, OK on the confirmation; returns the confirmation text. */
    private static String scan(SummaryActivity summary, String code) throws Exception {
        summary.findViewById(R.id.btnQr).performClick();
        // Screens.next returns the QrCodeActivity that the QR button started.
        QrCodeActivity qr = Screens.next(summary, QrCodeActivity.class);
        QrScanner.show(detector(qr), code);
        // The confirmation text is captured before OK is pressed, because the answer's dialog may
        // replace it.
        String confirmation = Screens.dialog();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();   // before OK: the answer's dialog may show while OK is handled
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Either outcome ends the wait: the QR screen finishing, or a new alert after the reset
        // above.
        BackendStandIn.await(() -> qr.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return confirmation;
    }

    private static BarcodeDetector detector(QrCodeActivity qr) throws Exception {
        // The detector is a private field, so it is read by name through reflection; renaming the
        // field breaks this lookup.
        Field detector = QrCodeActivity.class.getDeclaredField("barcodeDetector");
        detector.setAccessible(true);
        return (BarcodeDetector) detector.get(qr);
    }

    @Test
    public void voucherRechargesTheWalletAndUsedExpiredOrForeignVouchersGiveTheirMessage() throws Exception {
        SummaryActivity summary = summary("qr@example.com");

        String confirmation = scan(summary, "{\"uuid\":\"QR-VALID-0001\",\"amount\":500}");
        // The confirmation shows the formatted amount 500 and the wallet number.
        assertEquals(String.format(summary.getString(R.string.qrCodeConfirm), Util.formatToStringAmount(500, 2L, "EUR"), wallet), confirmation);
        assertEquals(summary.getString(R.string.walletRechargeDone), Screens.dialog());
        // 0 + 500 from the voucher.
        assertEquals(500, db.findWalletById(wallet).getBalance());
        assertEquals(Util.formatToStringAmount(500, 2L, "EUR"), ((TextView) summary.findViewById(R.id.activity_summary_balance)).getText().toString());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The success broadcast with action "qrCodeOk" is looked for among all broadcasts; get
        // throws if there is none.
        Intent result = broadcasts.stream().filter(i -> "qrCodeOk".equals(i.getAction())).findFirst().get();
        assertEquals(summary.getPackageName(), result.getPackage());   // the answer stays in the app

        // Each pair is a code and the name of its message resource. The first pair scans the
        // voucher already redeemed above a second time.
        String[][] refused = {{"QR-VALID-0001", "used_recharge"}, {"QR-EXPIRED-0001", "expired_recharge"}, {"QR-CHF-0001", "wrong_merchant"}};
        for (String[] c : refused) {
            ShadowToast.reset();
            scan(summary, "{\"uuid\":\"" + c[0] + "\",\"amount\":500}");
            BackendStandIn.await(() -> ShadowToast.getLatestToast() != null);
            // The message is looked up by resource name; an unknown name gives 0, and getString
            // then throws.
            int message = summary.getResources().getIdentifier(c[1], "string", summary.getPackageName());
            // The code is used as the assertion message, so a failure names which case broke.
            assertEquals(c[0], summary.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // No refused code changes the 500 balance.
        assertEquals(500, db.findWalletById(wallet).getBalance());
    }

    /** A code held in view over several frames starts one operation; with unsent transactions a code in view starts none. */
    @Test
    public void aCodeInViewStartsOneOperationAndNoneWhileTransactionsAreUnsent() throws Exception {
        SummaryActivity summary = summary("frames@example.com");
        String code = "{\"uuid\":\"QR-VALID-0001\",\"amount\":500}";
        Intent open = new Intent(summary, QrCodeActivity.class).putExtra("accountId", wallet);
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, open).setup().get();
        // The same code is shown twice; after the reset the second sighting brings no new dialog.
        QrScanner.show(detector(qr), code);
        assertEquals(String.format(summary.getString(R.string.qrCodeConfirm), Util.formatToStringAmount(500, 2L, "EUR"), wallet), Screens.dialog());
        ShadowAlertDialog.reset();
        QrScanner.show(detector(qr), code);
        assertNull(Screens.dialog());

        // One unsent local transaction makes a fresh QR screen open on the pending-transactions
        // message, and a code scanned there shows that message again instead of a confirmation.
        db.insertTransaction(new Transazione(-1, wallet, 1, 1, 1000L, 258L, 1, 100L, 5L, 1L, 0, 900, "", "AA", 0L), wallet);
        QrCodeActivity blocked = Robolectric.buildActivity(QrCodeActivity.class, open).setup().get();
        assertEquals(summary.getString(R.string.pending_transactions_message), Screens.dialog());
        QrScanner.show(detector(blocked), code);
        assertEquals(summary.getString(R.string.pending_transactions_message), Screens.dialog());
    }

    @Test
    public void policyCodeActivatesThePolicyAndExpiredOrForeignCodesGiveTheirMessage() throws Exception {
        SummaryActivity summary = summary("pol@example.com");

        assertEquals(summary.getString(R.string.qr_code_policy_mask_confirmation, "Staff"),
                scan(summary, "{\"policyMask\":\"POLICY-258-1-A\",\"friendlyName\":\"Staff\"}"));
        assertEquals(summary.getString(R.string.qr_code_policy_mask_success), Screens.dialog());
        String packet = db.findWalletById(wallet).getAccessPacket40bytes();
        // After activation, the wallet's stored access packet parses to policy 1.
        assertEquals(1, new AccessPacketParserBuilder(packet).build().getPolicy());

        scan(summary, "{\"policyMask\":\"POLICY-258-EXPIRED\",\"friendlyName\":\"Old\"}");
        assertEquals(summary.getString(R.string.qr_code_policy_mask_expired), Screens.dialog());
        scan(summary, "{\"policyMask\":\"POLICY-4660-A\",\"friendlyName\":\"Other\"}");
        assertEquals(summary.getString(R.string.wrong_merchant), Screens.dialog());
        // Neither refused code changes the stored packet.
        assertEquals(packet, db.findWalletById(wallet).getAccessPacket40bytes());
    }
}
