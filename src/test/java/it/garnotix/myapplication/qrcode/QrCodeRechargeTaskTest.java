package it.garnotix.myapplication.qrcode;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.Gson;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.QrCodeResponseDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** E10 against the backend stand-in: a voucher recharges the wallet once; an expired one is refused. */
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

    private static QrCodeResponseDTO redeem(String token, String uuid, int wallet) throws Exception {
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).get();
        BackendStandIn.run(new QrCodeRechargeTask(activity, 500), new QrCodeRechargeTaskParameters(token, uuid, "uid-qr@example.com", wallet));
        Intent sent = BackendStandIn.broadcast("qrCodeOk");
        return new Gson().fromJson(sent.getStringExtra("response_body"), QrCodeResponseDTO.class);
    }
}
