/*
 * Drives SendP2PActivity through its form. annsWallet builds server and local state and keeps
 * backend and db in fields for the checks. send fills amount, receiver and text, taps send, and
 * waits for the toast that ends each attempt. The first test reaches the form through
 * SummaryActivity's transfer button. It checks the toast, the stored and shown balance and the
 * credit recorded on Bob's server wallet, then a refused send to an unknown address. The second
 * test sends everything left after a purchase.
 */
package it.garnotix.myapplication.p2p_send;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.summary.SummaryActivity;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J27: the transfer form sends amount, receiver and text (E18) and the sender's balance drops; an unknown receiver gets its message. */
@RunWith(RobolectricTestRunner.class)
public class SendP2PActivityTest {

    /**
     * Both fields are set by annsWallet, so each test calls it before using them.
     */
    private BackendStandIn backend;
    private DBManager db;

    @Test
    public void creditReachesTheReceiverAndAnUnknownReceiverGetsItsMessage() throws Exception {
        int from = annsWallet(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class).putExtra("accountId", from);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        summary.findViewById(R.id.btnTransfer).performClick();
        // Screens.next picks up the SendP2PActivity that the transfer button started.
        SendP2PActivity form = Screens.next(summary, SendP2PActivity.class);

        send(form, "2.50", "bob@example.com", "a coffee");
        assertEquals(form.getString(R.string.p2p_send_success), ShadowToast.getTextOfLatestToast());
        // 1000 - 250 = 750 in the local database; the next line checks the balance label shows the
        // same.
        assertEquals(750, db.findWalletById(from).getBalance());
        assertEquals(Util.formatToStringAmount(750, 2L, "EUR"), ((TextView) form.findViewById(R.id.activity_send_p2p_balance)).getText().toString());
        // The first recharge on Bob's first server wallet is the credit just sent.
        JsonObject credit = backend.server.user("bob@example.com").getAsJsonArray("wallets").get(0).getAsJsonObject()
                .getAsJsonArray("recharges").get(0).getAsJsonObject();
        assertEquals(250, credit.get("amount").getAsInt());
        assertEquals("ann@example.com", credit.get("emailSender").getAsString());

        send(form, "1.00", "nobody@example.com", "hi");
        // The failure toast joins the generic prefix and the reason with ":\n".
        assertEquals(form.getString(R.string.p2p_send_failed_prefix) + ":\n" + form.getString(R.string.receiver_not_found_suffix),
                ShadowToast.getTextOfLatestToast());
        // A refused send leaves the balance at 750.
        assertEquals(750, db.findWalletById(from).getBalance());
    }

    /** The whole balance, 8.10, can be sent: it does not exceed itself. */
    @Test
    public void theWholeBalanceCanBeSent() throws Exception {
        // 190 spent leaves 1000 - 190 = 810, which is "8.10" below.
        int from = annsWallet(190);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendP2PActivity.class).putExtra("accountId", from);
        SendP2PActivity form = Robolectric.buildActivity(SendP2PActivity.class, intent).setup().get();

        send(form, "8.10", "bob@example.com", "all of it");
        assertEquals(form.getString(R.string.p2p_send_success), ShadowToast.getTextOfLatestToast());
        // 810 - 810 = 0: sending exactly the balance is accepted.
        assertEquals(0, db.findWalletById(from).getBalance());
    }

    /** Ann's wallet, 10.00 from a voucher less what she spent, on the stand-in and on her phone; Bob has a wallet too. */
    private int annsWallet(int spent) throws Exception {
        backend = BackendStandIn.start();
        String sender = backend.user("ann@example.com");
        int from = backend.wallet(sender);
        backend.wallet(backend.user("bob@example.com"));
        backend.server.api("POST", "https://api.vendor.example/wallet/v3/accounts/" + from + "/qrCode", sender, "{\"uuid\":\"QR-VALID-0002\"}");
        // Records the purchase on the server so its balance matches the local 1000 - spent;
        // skipped when nothing was spent.
        if (spent > 0)
            backend.sync(sender, from, BackendStandIn.purchase(from, 1, spent));
        db = BackendStandIn.db();
        db.insertWallet(BackendStandIn.localWallet(from, 1000 - spent));
        BackendStandIn.prefs(sender, "ann@example.com");
        Screens.online();
        return from;
    }

    private static void send(SendP2PActivity form, String amount, String email, String text) throws Exception {
        ((EditText) form.findViewById(R.id.send_credit_edit_text)).setText(amount);
        ((EditText) form.findViewById(R.id.receiver_address_edit_text)).setText(email);
        ((EditText) form.findViewById(R.id.send_text_edit_text)).setText(text);
        // Cleared first so the wait below ends on this attempt's toast, not on one left by an
        // earlier send.
        ShadowToast.reset();
        form.findViewById(R.id.send_p2p_recharge_button).performClick();
        BackendStandIn.await(() -> ShadowToast.getLatestToast() != null);
    }
}
