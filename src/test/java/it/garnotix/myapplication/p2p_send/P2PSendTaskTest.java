/*
 * Calls P2PSendTask and P2PRedeemTask directly, without their screens, through BackendStandIn.run
 * with a bare activity. send and redeem build each task with its parameters and return the task's
 * result. Ann's wallet gets a voucher on the server and 1000 locally. Bob's wallet starts at 0. A
 * send over the balance is refused, a valid send debits Ann, and Bob redeems the credit exactly
 * once.
 */
package it.garnotix.myapplication.p2p_send;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.myapplication.notifications.p2pbonus.P2PRedeemTask;
import it.garnotix.myapplication.notifications.p2pbonus.P2PRedeemTaskParameters;
import it.garnotix.self_db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** E18 and E19 against the backend stand-in: credit moves from wallet to wallet once, within the sender's balance. */
@RunWith(RobolectricTestRunner.class)
public class P2PSendTaskTest {

    @Test
    public void creditSentIsPendingUntilRedeemedOnceAndCannotExceedTheBalance() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String sender = backend.user("ann@example.com");
        String receiver = backend.user("bob@example.com");
        int from = backend.wallet(sender);
        int to = backend.wallet(receiver);
        backend.server.api("POST", "https://api.vendor.example/wallet/v3/accounts/" + from + "/qrCode", sender, "{\"uuid\":\"QR-VALID-0002\"}");
        DBManager db = BackendStandIn.db();
        // Ann's local balance of 1000 explains the checks below: 20.00 (2000) exceeds it, and 2.50
        // leaves 1000 - 250 = 750.
        db.insertWallet(BackendStandIn.localWallet(from, 1000));
        db.insertWallet(BackendStandIn.localWallet(to, 0));
        // Built but never set up; it serves only as the tasks' context.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();

        assertEquals("INSUFFICIENT_CREDIT", send(activity, sender, "20.00", from).getResults().getStatus());
        P2PDTO sent = send(activity, sender, "2.50", from).getResults();
        assertEquals("OK", sent.getStatus());
        assertEquals(750, db.findWalletById(from).getBalance());

        // The credit's id from the send is passed as the rechargeId to redeem.
        P2PDTO redeemed = redeem(activity, receiver, to, sent.getId());
        assertEquals("OK", redeemed.getStatus());
        assertEquals(250L, (long) redeemed.getAmount());
        assertEquals(250, BackendStandIn.db().findWalletById(to).getBalance());
        // Redeeming the same id a second time finds no pending credit, so the credit cannot be
        // collected twice.
        assertEquals("PENDING_RECHARGE_NOT_FOUND", redeem(activity, receiver, to, sent.getId()).getStatus());
    }

    private static NetworkTaskResult<P2PDTO> send(AppCompatActivity activity, String token, String amount, int wallet) throws Exception {
        // Amounts go in as decimal strings in currency units; "2.50" becomes 250 on the balance.
        return BackendStandIn.run(new P2PSendTask(activity, "bob@example.com"),
                new P2PSendTaskParameters(token, amount, "bob@example.com", "a coffee", BackendStandIn.localWallet(wallet, 0)));
    }

    private static P2PDTO redeem(AppCompatActivity activity, String token, int wallet, long rechargeId) throws Exception {
        return BackendStandIn.run(new P2PRedeemTask(activity, String.valueOf(rechargeId)),
                new P2PRedeemTaskParameters(token, String.valueOf(wallet), String.valueOf(rechargeId))).getResults();
    }
}
