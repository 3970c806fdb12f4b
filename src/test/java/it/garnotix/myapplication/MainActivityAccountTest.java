/*
 * Runs MainActivity against the backend started by BackendStandIn and exercises the account
 * actions reached from the drawer, checking both the screens and the backend's stored state. setUp
 * registers a user and activates a wallet. It then fills the preferences and a fresh database with
 * them, opens the home screen and waits for the terms dialog that the opening sync ends with.
 * Drawer taps call MainActivity.onClick with a row position and return the activity it started,
 * which each test then builds itself with Robolectric.
 */
package it.garnotix.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;

import it.garnotix.myapplication.adapter.SidebarAdapter;
import it.garnotix.myapplication.info.DisclaimerActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.profile.ProfileActivity;
import it.garnotix.myapplication.provider.GenericFileProvider;
import it.garnotix.myapplication.user_agreement_privacy.PrivacyAcceptanceStatus;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The account jobs that start in the home screen's drawer (its rows report their position to
 * MainActivity.onClick), against the backend stand-in: terms
 * and privacy (J9), profile (J14), info (J13), report (J12) and logout (J11).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAccountTest {

    private static final String EMAIL = "eve@example.com";

    private BackendStandIn backend;
    private String token;
    private int wallet;
    private DBManager db;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** A logged-in user with one wallet opens the app; the sync on opening ends with the stand-in's unaccepted terms. */
    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        Phone.ready();
        token = backend.user(EMAIL);
        wallet = backend.wallet(token);
        BackendStandIn.prefs(token, EMAIL).edit().putLong("id", backend.server.user(EMAIL).get("id").getAsLong())
                .putString("firstName", "Eve").putString("lastName", "Adams").putBoolean("WIZARD_WAS_SHOWN", true).commit();
        // BackendStandIn.db clears the database singletons so this test gets its own; the local
        // wallet uses the backend account id and starts at balance 0.
        db = BackendStandIn.db();
        db.initializeBackupManager("App", "/.accountTest");
        db.insertWallet(BackendStandIn.localWallet(wallet, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The opening sync runs in the background; waiting for its terms dialog means it has ended
        // before any test acts.
        BackendStandIn.await(() -> terms() != null);
    }

    /** Leaving the screen ends its BLE channel, a shared instance the next test would get. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Clears the FirebaseApp instances so the next test can initialise Firebase again.
        FirebaseApp.clearInstancesForTest();
    }

    private AlertDialog terms() {
        return Phone.alert(main.getString(R.string.user_agreement_and_privacy_policy_updated));
    }

    /** A drawer row's tap: the SidebarAdapter listener gets the row's position. */
    private Intent tapDrawer(int position) {
        main.onClick(position);
        // Null when the row started no activity at once.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void termsDialogOffersAcceptDeclineRemindAndAcceptIsStoredOnTheBackend() throws Exception {
        AlertDialog terms = terms();
        // Reject, remind me later and accept sit on the negative, neutral and positive buttons.
        assertEquals(main.getString(R.string.reject), terms.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(main.getString(R.string.remind_me_later), terms.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(main.getString(R.string.accept), terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        Phone.tap(terms, DialogInterface.BUTTON_POSITIVE);
        // The choice is stored only after the backend call, so the test waits for the preference
        // to appear.
        BackendStandIn.await(() -> Phone.prefs().contains("PRIVACY_ACCEPTANCE_STATUS"));
        assertEquals(PrivacyAcceptanceStatus.ACCEPTED_ALL.toString(), Phone.prefs().getString("PRIVACY_ACCEPTANCE_STATUS", null));
        JsonObject user = backend.server.user(EMAIL);
        // Both flags are read back from the backend's user record, not from the app.
        assertTrue(user.get("conditionsAccepted").getAsBoolean());
        assertTrue(user.get("privacyAccepted").getAsBoolean());
    }

    /** Both the profile and the drawer header show the photo the camera app hands back; the new password is E14's. */
    @Test
    public void profileShowsTheUserTakesANewPhotoAndChangesThePassword() throws Exception {
        // Row 2 starts the profile screen, which is built with the started intent.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, tapDrawer(2)).setup().get();
        assertEquals(EMAIL, text(profile, R.id.activity_profile_email));
        assertTrue(text(profile, R.id.activity_profile_name_and_surname).contains("Eve"));

        // The photo tap needs both the camera permission and a camera feature before it starts the
        // camera.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        profile.findViewById(R.id.profileCircleImageView).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        // The camera app's part: a 48x36 shot in the file offered, then RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(Phone.prefs().getString("userPhoto", null))) {
            Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Width 48 shows that the profile now displays the file just written.
        assertEquals(48, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profileCircleImageView)).getDrawable()).getBitmap().getWidth());

        profile.findViewById(R.id.activity_profile_button_change_password).performClick();
        ((TextView) profile.findViewById(R.id.activity_profile_input_old_password)).setText("pw");
        ((TextView) profile.findViewById(R.id.activity_profile_input_new_password)).setText("fresh42");
        ((TextView) profile.findViewById(R.id.activity_profile_input_confirm_password)).setText("fresh42");
        profile.findViewById(R.id.activity_profile_button_save).performClick();
        String changed = profile.getString(R.string.profile_password_change_success);
        // The password change goes to the backend in the background, so its success dialog is
        // awaited by its text.
        BackendStandIn.await(() -> Phone.alert(changed) != null);
        Phone.tap(Phone.alert(changed), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog closes the profile screen.
        assertTrue(profile.isFinishing());
        // Logs in on the backend with the new password.
        backend.server.login(EMAIL, "fresh42", "uid-" + EMAIL);

        // Back on the home screen the drawer header is told of the new photo.
        assertTrue(Phone.prefs().getBoolean("userPhotoUpdated", false));
        // Counted before the restart, so the wait below is for a new toast.
        int toasts = ShadowToast.shownToastCount();
        controller.pause().stop().restart();
        // The default is true, so false means the home screen stored false on restart, not that
        // the key is missing.
        assertFalse(Phone.prefs().getBoolean("userPhotoUpdated", true));
        // The restart syncs again; its "wallet updated" ends it.
        BackendStandIn.await(() -> ShadowToast.shownToastCount() > toasts);
        // The header shows its white circle while a photo is stored.
        assertEquals(View.VISIBLE, header().findViewById(R.id.sidebar_header_white_circle).getVisibility());

        // Rebound once more with the photo, then again once the stored photo is gone: it drops the photo.
        SidebarAdapter drawer = (SidebarAdapter) ((RecyclerView) main.findViewById(R.id.RecyclerView)).getAdapter();
        // The first rebind still finds the stored photo; header idles the looper so the
        // RecyclerView lays the row out again.
        drawer.notifyHeaderChanged();
        header();
        Phone.prefs().edit().remove("userPhoto").commit();
        drawer.notifyHeaderChanged();
        // With userPhoto removed, the circle hides and the image view no longer shows a bitmap.
        assertEquals(View.INVISIBLE, header().findViewById(R.id.sidebar_header_white_circle).getVisibility());
        assertFalse(((ImageView) header().findViewById(R.id.sidebar_header_image_view)).getDrawable() instanceof BitmapDrawable);
    }

    /** The drawer's header row, laid out. */
    private View header() {
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 is the header row; the main looper is idled first so that any pending layout
        // has run.
        return ((RecyclerView) main.findViewById(R.id.RecyclerView)).findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void infoOpensTheDisclaimer() {
        // Row 6 starts the disclaimer screen.
        DisclaimerActivity info = Robolectric.buildActivity(DisclaimerActivity.class, tapDrawer(6)).setup().get();
        assertEquals(main.getString(R.string.app_name), text(info, R.id.activity_disclaimer_app_name));
        // The version text contains BuildConfig.VERSION_NAME, possibly among other text.
        assertTrue(text(info, R.id.activity_disclaimer_version).contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void reportMailsTheLogFileThroughTheFileProvider() {
        // Row 7 starts a chooser; the mail is the intent wrapped in its EXTRA_INTENT.
        Intent mail = tapDrawer(7).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The app that sends the mail needs read permission on the URI, because the log is served
        // through a file provider.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's authority must resolve to GenericFileProvider in the manifest, and its path is
        // the log file name under /files/.
        ProviderInfo provider = main.getPackageManager().resolveContentProvider(log.getAuthority(), 0);
        assertEquals(GenericFileProvider.class.getName(), provider.name);
        assertEquals("/files/" + Util.createLogFileName(main), log.getPath());
    }

    /** A purchase made after the opening sync is sent first; then the session ends, local data goes, and login returns without the welcome slides. */
    @Test
    public void logoutSendsPendingTransactionsEndsTheSessionAndReturnsToLogin() throws Exception {
        // A 150 purchase inserted after the opening sync, so only the logout can send it; its
        // packet comes from BackendStandIn.purchase.
        db.insertTransaction(new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 258L, 10, 150L, 66L, 1L, 0, -150,
                "", BackendStandIn.purchase(wallet, 1, 150), 0L), wallet);

        // Row 8 is logout.
        Intent next = tapDrawer(8);
        BackendStandIn.await(main::isFinishing);
        // The login screen may start only after the background work, after tapDrawer looked, so
        // the started activity is read again if it was still null.
        next = next != null ? next : shadowOf(main).getNextStartedActivity();

        // The backend applied the 150 purchase to the wallet, leaving -150.
        assertEquals(-150, backend.server.user(EMAIL).getAsJsonArray("wallets").get(0).getAsJsonObject().get("balance").getAsInt());
        try {
            // The old token must now be refused with a 401.
            backend.server.api("GET", "https://vending.backend.example/uaa/user/info", token, null);
            fail("the session outlived the logout");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("401"));
        }
        assertTrue(db.getAllWallets().isEmpty());
        assertFalse(db.containsTransactions());
        // Only the installation id and the wizard flag survive the logout.
        assertEquals(new HashSet<>(Arrays.asList("PREF_UNIQUE_ID", "WIZARD_WAS_SHOWN")), Phone.prefs().getAll().keySet());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Login starts no further activity, with WIZARD_WAS_SHOWN still set.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
