/*
 * Runs the notification screen end to end. BackendStandIn first builds server state: two users, a
 * funded sender, a P2P credit from Ann and a recharge for Bob. The matching pushes then go to
 * MyFirebaseMessagingService, and only after that is NotificationListActivity opened and its rows
 * tapped. push turns alternating key/value strings into a RemoteMessage. rows forces a layout so
 * the RecyclerView has child views, and row picks a child by its message text. Bob's local wallet
 * and prefs are written before the pushes arrive.
 */
package it.garnotix.myapplication.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.Screens;
import it.garnotix.myapplication.firebase.MyFirebaseMessagingService;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J28 and J29: the recharge and P2P credit pending on the stand-in are listed once pushed; redeeming the credit (E19) credits the wallet and marks it used. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {

    @Test
    public void pendingRechargeAndCreditAreListedAndRedeemingTheCreditCreditsTheWallet() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String ann = backend.user("ann@example.com");
        int from = backend.wallet(ann);
        // Funds Ann's server wallet from a voucher so the 250 transfer below has credit to draw
        // on.
        backend.server.api("POST", "https://api.vendor.example/wallet/v3/accounts/" + from + "/qrCode", ann, "{\"uuid\":\"QR-VALID-0002\"}");
        String bob = backend.user("bob@example.com");
        int to = backend.wallet(bob);
        // The id of the send's response is the credit's id; it is carried as rechargeId in the
        // type 3 push and is used later to look up the stored notification.
        long credit = backend.server.api("POST", "https://api.vendor.example/wallet/v3/accounts/p2p/send/" + from, ann,
                "{\"amount\":250,\"email\":\"bob@example.com\",\"text\":\"a coffee\"}").get("id").getAsLong();
        // Amount 300 matches the push's "300" and its "Recharge of 3.00" text; the returned id is
        // what the tap must report in the sync broadcast.
        long recharge = backend.server.addRecharge(to, 1, 300);
        DBManager db = BackendStandIn.db();
        // Bob's local wallet starts at 0, so the wait below can detect the redeemed credit simply
        // by the balance leaving 0.
        db.insertWallet(BackendStandIn.localWallet(to, 0));
        // Prefs hold Bob's token and e-mail, so the app acts as the receiver of both pushes.
        BackendStandIn.prefs(bob, "bob@example.com");
        Screens.online();
        // FCM delivers the backend's two pushes.
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onMessageReceived(push("type", "1", "walletId", String.valueOf(to), "amount", "300", "rechargeId", String.valueOf(recharge),
                "defaultMessage", "Recharge of 3.00", "merchantMessage", "Recharge of 3.00", "merchant", "Caffe Stand-in"));
        fcm.onMessageReceived(push("type", "3", "amount", "250", "rechargeId", String.valueOf(credit), "merchantId", "258",
                "merchantName", "Caffe Stand-in", "message", "ann@example.com sent you 2.50"));

        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        // One row per delivered push: the recharge and the credit.
        assertEquals(2, rows(list).getAdapter().getItemCount());

        row(list, "ann@example.com sent you 2.50").performClick();
        Screens.ok();
        // Redeeming runs asynchronously after OK; this polls until the local balance changes.
        BackendStandIn.await(() -> db.findWalletById(to).getBalance() != 0);
        // 250 is exactly the amount Ann sent: 0 before plus 250.
        assertEquals(250, db.findWalletById(to).getBalance());
        // The notification found by the credit's id is marked used (1) once redeemed.
        assertEquals(1, db.findNotificationByRechargeId(credit).getUsed());
        assertEquals(String.format(list.getString(R.string.recharge_received), Util.formatToStringAmount(250, 2L, "EUR")),
                Screens.dialog());

        row(list, "Recharge of 3.00").performClick();
        Screens.ok();
        // Tapping a recharge row redeems nothing here; it broadcasts SYNC_NOTIFICATION carrying
        // the wallet and the tapped recharge's id, then closes the list.
        Intent sync = BackendStandIn.broadcast("SYNC_NOTIFICATION");
        assertEquals(to, sync.getLongExtra("accountId", 0));
        assertEquals(recharge, sync.getLongExtra("TAPPED_NOTIFICATION_RECHARGE_ID", 0));
        assertTrue(list.isFinishing());
    }

    /**
     * kv alternates key and value; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static RemoteMessage push(String... kv) {
        Bundle data = new Bundle();
        for (int i = 0; i < kv.length; i += 2)
            data.putString(kv[i], kv[i + 1]);
        // RemoteMessage reads the send time from this key, so each message gets a real timestamp.
        data.putLong("google.sent_time", System.currentTimeMillis());
        return new RemoteMessage(data);
    }

    private static RecyclerView rows(NotificationListActivity list) {
        RecyclerView rows = list.findViewById(R.id.notification_list);
        // The measure and layout give the RecyclerView a size, so its adapter binds rows into
        // child views; without them getChildCount stays 0 and row finds nothing. 1080 by 1920
        // leaves room for both rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    private static View row(NotificationListActivity list, String message) {
        RecyclerView rows = rows(list);
        // Only laid-out children are searched, so a row falling below 1920 pixels would not be
        // found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The match is by substring, so the push's full message text need not be known.
            if (((TextView) row.findViewById(R.id.notificationMessage)).getText().toString().contains(message))
                return row;
        }
        // Fails the test, naming the missing text.
        throw new AssertionError("no row " + message);
    }
}
