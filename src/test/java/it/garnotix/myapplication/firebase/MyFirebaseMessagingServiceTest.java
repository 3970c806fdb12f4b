/*
 * Checks how MyFirebaseMessagingService handles pushes: each push type must store its notification
 * through DBManager and send its broadcast, which BackendStandIn.broadcast reads back. One push
 * arrives the way the host delivers it, as a broadcast; the others are passed straight to
 * onMessageReceived. data builds the payload from key/value pairs plus a sent time, and push wraps
 * that payload in a RemoteMessage. The second test checks that onNewToken reaches the backend only
 * once the user's id is in the preferences.
 */
package it.garnotix.myapplication.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J31: a push from the host reaches the service; each push type becomes its stored notification and broadcast; a new token reaches E16 once the user is known. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * kv is read in pairs, so an odd count throws on its last key.
     */
    private static Bundle data(long sent, String... kv) {
        Bundle data = new Bundle();
        for (int i = 0; i < kv.length; i += 2)
            data.putString(kv[i], kv[i + 1]);
        data.putLong("google.sent_time", sent);
        return data;
    }

    private static RemoteMessage push(long sent, String... kv) {
        return new RemoteMessage(data(sent, kv));
    }

    @Test
    public void eachMessageTypeGivesItsNotificationAndBroadcast() throws Exception {
        DBManager db = BackendStandIn.db();
        // Wallet 7 is the one that the walletId fields in the pushes below refer to.
        db.insertWallet(BackendStandIn.localWallet(7, 0));
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);

        // The host hands a push to the FCM receiver, which passes it on to the app's messaging service.
        Application app = RuntimeEnvironment.getApplication();
        // Binding this intent to the service that already exists makes the receiver hand the push
        // to fcm rather than start another instance.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, new ComponentName(app, MyFirebaseMessagingService.class), fcm.onBind(event));
        // Delivery after the broadcast does not happen within this call, so the next line polls
        // until a row is stored.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtras(data(999, "type", "4", "walletId", "7", "endPromotion", "4102444800000", "message", "from the host")));
        BackendStandIn.await(() -> !db.findAllNotifications().isEmpty());
        assertEquals(4, stored(db, "from the host").getType());

        // Each row holds the expected broadcast action, the extra that carries the text, the push
        // type, and then key/value pairs whose last value is the text to check.
        String[][] cases = {
                {"FRONT_END_BONUS_NOTIFICATION_RECEIVED", "defaultMessage", "1", "walletId", "7", "amount", "300", "rechargeId", "71", "merchant", "Bar", "defaultMessage", "recharge", "merchantMessage", "recharge"},
                {"FRONT_END_BONUS_NOTIFICATION_RECEIVED", "defaultMessage", "2", "walletId", "7", "amount", "100", "rechargeId", "72", "merchant", "Bar", "defaultMessage", "refund", "merchantMessage", "refund"},
                {"P2P_NOTIFICATION_RECEIVED", "message", "3", "amount", "250", "rechargeId", "73", "merchantId", "258", "merchantName", "Bar", "message", "p2p"},
                {"PROMOTION_NOTIFICATION_RECEIVED", "defaultMessage", "4", "walletId", "7", "endPromotion", "4102444800000", "message", "daily"},
                {"PROMOTION_NOTIFICATION_RECEIVED", "defaultMessage", "5", "walletId", "7", "endPromotion", "4102444800000", "message", "weekly"},
                {"PROMOTION_NOTIFICATION_RECEIVED", "defaultMessage", "6", "walletId", "7", "endPromotion", "4102444800000", "message", "monthly"},
        };
        long sent = 1000;
        for (String[] c : cases) {
            // Two entries (the action and the extra key) are dropped and "type" is added, so the
            // first row's 15 entries give 14: "type", "1", then the 12 entries copied from index
            // 3.
            String[] data = new String[c.length - 1];
            data[0] = "type";
            data[1] = c[2];
            System.arraycopy(c, 3, data, 2, c.length - 3);
            // The sent times run 1000, 1001 and so on, one per push.
            fcm.onMessageReceived(push(sent++, data));
            Intent sentIntent = BackendStandIn.broadcast(c[0]);
            String text = c[c.length - 1];
            // The text must appear in the extra named by c[1] and as the merchant message of a
            // stored row of this type; for the P2P row, its "message" value becomes that merchant
            // message.
            assertEquals(text, sentIntent.getStringExtra(c[1]));
            assertEquals(Integer.parseInt(c[2]), stored(db, text).getType());
        }

        // Info (type 10) needs the notification block: data only is dropped, with it the title is kept.
        Bundle info = new Bundle();
        // The same bundle is sent twice: first as data only, then with the notification keys
        // added.
        info.putString("type", "10");
        info.putString("message", "closed on Sunday");
        info.putString("merchant", "Bar");
        info.putLong("google.sent_time", sent++);
        fcm.onMessageReceived(new RemoteMessage(info));
        assertNull(BackendStandIn.broadcast("INFO_NOTIFICATION_RECEIVED"));
        // The gcm.n keys give the RemoteMessage a notification block, and its title is what the
        // stored row must keep.
        info.putString("gcm.n.e", "1");
        info.putString("gcm.n.title", "Opening hours");
        fcm.onMessageReceived(new RemoteMessage(info));
        assertEquals("closed on Sunday", BackendStandIn.broadcast("INFO_NOTIFICATION_RECEIVED").getStringExtra("message"));
        assertEquals("Opening hours", stored(db, "closed on Sunday").getTitle());

        // Type 42 still sends an UNKNOWN broadcast, but the row count must not change.
        int rows = db.findAllNotifications().size();
        fcm.onMessageReceived(push(sent, "type", "42"));
        assertNotNull(BackendStandIn.broadcast("UNKNOWN_NOTIFICATION_RECEIVED"));
        assertEquals(rows, db.findAllNotifications().size());
    }

    /**
     * The first row whose merchant message equals the text is returned; if none matches, the test
     * fails.
     */
    private static FirebaseNotification stored(DBManager db, String text) {
        for (FirebaseNotification n : db.findAllNotifications())
            if (n.getMerchantMessage().equals(text))
                return n;
        throw new AssertionError("not stored: " + text);
    }

    @Test
    public void newTokenReachesTheBackendOnceTheUserIsKnown() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("fay@example.com");
        // The local database is set up before the service is created.
        BackendStandIn.db();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        SharedPreferences prefs = BackendStandIn.prefs(token, "fay@example.com");

        // The prefs hold a token but no "id" yet, so this token must not be sent.
        fcm.onNewToken("fcm-token-0");
        // The wait gives any call time to reach the backend before its absence is checked.
        Thread.sleep(500);
        assertFalse(backend.server.user("fay@example.com").has("firebaseToken"));

        // The backend's own user id is copied into prefs under "id", which lets the next token
        // through.
        prefs.edit().putLong("id", backend.server.user("fay@example.com").get("id").getAsLong()).commit();
        fcm.onNewToken("fcm-token-1");
        // server.user throws a checked exception, so it is wrapped to fit the condition lambda.
        BackendStandIn.await(() -> {
            try {
                return backend.server.user("fay@example.com").has("firebaseToken");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The stored token is the later one, sent after the id was known.
        assertEquals("fcm-token-1", backend.server.user("fay@example.com").get("firebaseToken").getAsString());
    }
}
