package it.garnotix.myapplication.braintree;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.BraintreeMakePaymentResponseDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E23 against the backend stand-in: an unpaid checkout is declined; a paid one credits the wallet once. */
@RunWith(RobolectricTestRunner.class)
public class MakePaymentTaskTest {

    @Test
    public void unpaidCheckoutIsDeclinedAndPaidOneCreditsTheWalletOnce() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("bt@example.com");
        int wallet = backend.wallet(token);
        SharedPreferences prefs = BackendStandIn.prefs(token, "bt@example.com");

        assertEquals(102, checkout(prefs, wallet).getError());

        backend.server.markPaid("nonce-1");
        BraintreeMakePaymentResponseDTO paid = checkout(prefs, wallet);
        assertEquals("OK", paid.getStatus());
        assertEquals(500, paid.getWalletInfo().getBalance());

        assertEquals(102, checkout(prefs, wallet).getError()); // the nonce is spent
    }

    private static BraintreeMakePaymentResponseDTO checkout(SharedPreferences prefs, int wallet) throws Exception {
        BackendStandIn.run(new MakePaymentTask(RuntimeEnvironment.getApplication(), 500),
                new MakePaymentTaskParameters(prefs.getString("access_token", null), "nonce-1", "VISA", prefs, wallet, 500));
        return new Gson().fromJson(BackendStandIn.broadcast("BraintreeOK").getStringExtra("response_body"), BraintreeMakePaymentResponseDTO.class);
    }
}
