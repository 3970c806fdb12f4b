package it.garnotix.myapplication.qrcode;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.QrCodeResponseDTO;
import it.garnotix.self_db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E10 and E11 against the backend stand-in: a voucher recharges the wallet once, a policy code sets its policy; expired ones are refused. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeRechargeTaskTest {

    @Test
    public void voucherRechargesOnceAndExpiredVoucherIsRefused() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("qr@example.com");
        int wallet = backend.wallet(token);

        QrCodeResponseDTO ok = redeem(token, "QR-VALID-0001", wallet);
        assertEquals("", ok.getError());
        assertEquals(500, ok.getWalletInfo().getBalance());
        assertEquals(wallet, ok.getWalletInfo().getAccountNumber());

        assertEquals(201, redeem(token, "QR-VALID-0001", wallet).getErrorCode()); // used
        assertEquals(203, redeem(token, "QR-EXPIRED-0001", wallet).getErrorCode());
        assertEquals(500, backend.server.user("qr@example.com").getAsJsonArray("wallets").get(0).getAsJsonObject().get("balance").getAsInt());
    }

    @Test
    public void policyCodeSetsTheWalletPolicyAndAnExpiredCodeChangesNothing() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("pol@example.com");
        int wallet = backend.wallet(token);
        SharedPreferences prefs = BackendStandIn.prefs(token, "pol@example.com");
        DBManager db = BackendStandIn.db();
        db.insertWallet(BackendStandIn.localWallet(wallet, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeActivity.class).putExtra("accountId", wallet);
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class, intent).create().get();

        BackendStandIn.run(new ActivatePolicyMaskTask(activity), new ActivatePolicyMaskTaskParameters(prefs, "POLICY-258-1-A", wallet));
        String packet = db.findWalletById(wallet).getAccessPacket40bytes();
        assertEquals(1, new AccessPacketParserBuilder(packet).build().getPolicy());

        BackendStandIn.run(new ActivatePolicyMaskTask(activity), new ActivatePolicyMaskTaskParameters(prefs, "POLICY-258-EXPIRED", wallet));
        assertEquals(packet, db.findWalletById(wallet).getAccessPacket40bytes());
    }

    private static QrCodeResponseDTO redeem(String token, String uuid, int wallet) throws Exception {
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).get();
        BackendStandIn.run(new QrCodeRechargeTask(activity, 500), new QrCodeRechargeTaskParameters(token, uuid, "uid-qr@example.com", wallet));
        Intent sent = BackendStandIn.broadcast("qrCodeOk");
        return new Gson().fromJson(sent.getStringExtra("response_body"), QrCodeResponseDTO.class);
    }
}
