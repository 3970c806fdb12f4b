/*
 * Each test builds a fresh DBManager: setup clears the DBManager and Database singletons by
 * reflection before getting an instance, and teardown closes it and clears them again. Balance
 * formatting is read from SendP2PActivity and WalletChoiceActivity. The 401 and 409 session
 * outcomes are driven through SendP2PActivity. The used flag of free-drinks notifications is
 * checked against a stored promotion period through MyFirebaseMessagingService. The camera
 * permission paths are driven through ProfileActivity's permission callback.
 */
package it.garnotix.myapplication.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.firebase.MyFirebaseMessagingService;
import it.garnotix.myapplication.p2p_send.SendP2PActivity;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.wallet_choice.WalletChoiceActivity;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.dao.Database;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The rules Util, PermissionsUtil and CameraLauncher hold, seen through the screens and the
 * service that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    private Application app;
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        // Cleared before getInstance, so the manager is built on this test's application instead
        // of being left over from an earlier test.
        resetDbSingletons();
        app = RuntimeEnvironment.getApplication();
        db = DBManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Closed before the singletons are cleared, so the old instance releases its handle.
        db.closeDB(app);
        resetDbSingletons();
    }

    private SharedPreferences preferences() {
        // The app's shared preferences file, written directly to seed login and profile values and
        // read back to check them.
        return app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Merchant 200 comes before location 100 + id in the constructor. Currency, decimal places and
     * scale factor vary per test; the remaining fields are fixed.
     */
    private static Wallet wallet(int id, int balance, String currency, long decimalPlaces, int scaleFactor) {
        return new Wallet(id, "Bar " + id, balance, 200L, 100L + id, "t", "p40", "p63", currency, decimalPlaces, "IT", 1L, scaleFactor,
                0, 0, 0, 0, 0, 0, 0, 0);
    }

    private static void clickOk(AlertDialog dialog) {
        // Idles the main looper after the click, so the button's handler has run before the test
        // checks its effects.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SendP2PActivity startSendP2P(int walletId) {
        Intent intent = new Intent(app, SendP2PActivity.class).putExtra("accountId", walletId);
        return Robolectric.buildActivity(SendP2PActivity.class, intent).setup().get();
    }

    @Test
    public void balancesAreShownWithTheWalletDecimalPlacesAndCurrencySymbol() {
        // Wallet 7 holds 1234 with 2 decimal places and currency "EURO". Wallet 8 holds 5 with no
        // decimals, currency "LAV" and scale factor 3.
        db.insertWallet(wallet(7, 1234, "EURO", 2, 1));
        db.insertWallet(wallet(8, 5, "LAV", 0, 3));

        TextView balance = startSendP2P(7).findViewById(R.id.activity_send_p2p_balance);
        // 1234 with 2 decimals reads 12.34, followed by the euro sign.
        assertEquals("12.34 €", balance.getText().toString());
        balance = startSendP2P(8).findViewById(R.id.activity_send_p2p_balance);
        // 5 with no decimals stays 5, and scale factor 3 does not change it; the symbol asserted
        // is the one shown for "LAV".
        assertEquals("5 \u2615", balance.getText().toString());

        // The wallet choice shows the stored balance as it is, whatever the scale factor.
        WalletChoiceActivity choice = Robolectric.buildActivity(WalletChoiceActivity.class).setup().get();
        assertEquals("12.34 €", ((TextView) choice.findViewById(R.id.activity_wallet_choice_wallet_1_credit)).getText().toString());
        assertEquals("5 \u2615", ((TextView) choice.findViewById(R.id.activity_wallet_choice_wallet_2_credit)).getText().toString());
    }

    @Test
    public void rejectedSessionDeletesTheTokenAndLoggedElsewhereWipesAllData() {
        db.insertWallet(wallet(7, 1234, "EUR", 2, 1));
        preferences().edit().putString("access_token", "tok").putString("PREF_UNIQUE_ID", "uid-1")
                .putString("firstName", "Anna").commit();

        SendP2PActivity activity = startSendP2P(7);
        // A 401 removes only the access token. The profile name and the stored wallet stay.
        activity.connectionFailedWithHttpStatusCode(401);
        assertNull(preferences().getString("access_token", null));
        assertEquals("Anna", preferences().getString("firstName", null));
        assertEquals(1, db.getAllWallets().size());

        activity = startSendP2P(7);
        // A 409 only shows the logged-in-elsewhere dialog; nothing is wiped at this point.
        activity.connectionFailedWithHttpStatusCode(409);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message takes the app name as its argument.
        assertEquals(activity.getString(R.string.logged_in_elsewhere, activity.getString(R.string.app_name)),
                shadowOf(dialog).getMessage().toString());
        // Nothing is deleted before the user confirms.
        assertEquals(1, db.getAllWallets().size());

        // Confirming wipes every wallet and the stored profile values and finishes the activity.
        clickOk(dialog);
        assertTrue(db.getAllWallets().isEmpty());
        assertNull(preferences().getString("firstName", null));
        // The app-instance id survives: it is the mobileUid of the next login.
        assertEquals("uid-1", preferences().getString("PREF_UNIQUE_ID", null));
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a data message as the service receives it: type "4", wallet "7", the text and the
     * promotion end as strings, and the send time under "google.sent_time". The test gives each
     * call a different send time.
     */
    private void receiveFreeDrinksNotification(MyFirebaseMessagingService service, long sentTime, String message, long endPromotion) {
        Bundle data = new Bundle();
        data.putString("type", "4");
        data.putString("walletId", "7");
        data.putString("message", message);
        data.putString("endPromotion", String.valueOf(endPromotion));
        data.putLong("google.sent_time", sentTime);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Finds the stored notification by its text and fails the test if the service did not store
     * one.
     */
    private int usedFlagOf(String message) {
        for (FirebaseNotification notification : db.findAllNotifications()) {
            if (notification.getMerchantMessage().equals(message))
                return notification.getUsed();
        }
        throw new AssertionError("notification not stored: " + message);
    }

    @Test
    public void freeDrinksNotificationEndingWithinTheStoredPeriodIsAlreadyUsed() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Period end in epoch milliseconds. The notifications below end one millisecond before it.
        long periodEnd = 1_700_000_000_000L;
        // As MainActivity and ForegroundSyncService do: the editor is never applied by the caller.
        Util.storeSocialDrinksExpirationTime(preferences().edit(), 7, periodEnd);

        // The promotion ends inside the stored period, so the notification is stored as used (1).
        receiveFreeDrinksNotification(service, 1000L, "inside", periodEnd - 1);
        assertEquals(1, usedFlagOf("inside"));

        // A null end (no promotion on the server) clears the stored period.
        Util.storeSocialDrinksExpirationTime(preferences().edit(), 7, null);
        // Same end as before, but no period is stored now, so the notification is stored unused
        // (0) and a broadcast is sent.
        receiveFreeDrinksNotification(service, 2000L, "after", periodEnd - 1);
        assertEquals(0, usedFlagOf("after"));
        // Only the most recent broadcast the application sent is checked.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("PROMOTION_NOTIFICATION_RECEIVED", broadcast.getAction());
    }

    @Test
    public void cameraPermissionOutcomesOnTheProfileScreen() {
        preferences().edit().putString("access_token", "tok").commit();
        String[] camera = {Manifest.permission.CAMERA};
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);

        // Cancelled (empty arrays): the camera launch is retried, which asks again with code 4.
        activity.onRequestPermissionsResult(4, new String[0], new int[0]);
        // The retry issues a new permission request with code 4, the code this screen uses for the
        // camera.
        assertEquals(4, shadowActivity.getLastRequestedPermission().requestCode);

        // Denied, the system may ask again: an explanation, the screen stays.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text comes from PermissionsUtil itself for the same permissions and
        // results.
        assertEquals(PermissionsUtil.createPermissionsDeniedMessage(activity, camera, new int[]{PackageManager.PERMISSION_DENIED}),
                shadowOf(dialog).getMessage().toString());
        clickOk(dialog);
        // OK on the explanation leaves the profile screen open.
        assertFalse(activity.isFinishing());

        // Granted: the photo file is reserved under "userPhoto" and shared with the camera app
        // through the manifest's FileProvider.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera feature is declared available alongside the granted permission before the
        // granted result is delivered.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The capture is started for a result under the TAKE_PHOTO_FROM_CAMERA code.
        assertEquals(StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode(), started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("it.garnotix.myapplication.tucafe.provider", output.getAuthority());
        String photoPath = preferences().getString("userPhoto", null);
        assertNotNull(photoPath);
        // The output URI ends with the same file name as the path stored under "userPhoto".
        assertTrue(output.getPath().endsWith(photoPath.substring(photoPath.lastIndexOf('/'))));

        // Denied for good: OK closes the screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The strong-denial message differs from the one shown while the system may still ask.
        assertEquals(PermissionsUtil.createPermissionsStronglyDeniedMessage(activity, camera, new int[]{PackageManager.PERMISSION_DENIED}),
                shadowOf(dialog).getMessage().toString());
        clickOk(dialog);
        // OK on the strong-denial dialog finishes the screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * Sets DBManager.instance, Database.instance and Database.dbHelper to null through reflection.
     * Each pair names the class and the field; the class is picked from the first entry.
     */
    private static void resetDbSingletons() throws Exception {
        for (String[] field : new String[][]{{"DBManager", "instance"}, {"Database", "instance"}, {"Database", "dbHelper"}}) {
            Class<?> type = field[0].equals("DBManager") ? DBManager.class : Database.class;
            Field f = type.getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
