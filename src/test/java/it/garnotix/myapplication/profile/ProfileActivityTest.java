/*
 * Runs ProfileActivity against BackendStandIn for a refused password change and for account
 * deletion. setUp creates the user and a wallet on the server. It stores token, e-mail and the
 * server's user id in prefs and puts the wallet, with balance 1234, in the local database. Each
 * test opens the profile, answers its alert dialogs with awaitAlert and Phone.tap, and then checks
 * what the server and the phone still hold.
 */
package it.garnotix.myapplication.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.Phone;
import it.garnotix.myapplication.R;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Transazione;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Profile screen against the stand-in: a wrong old password (E14), and deleting the account (J15, E15). */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static final String EMAIL = "pat@example.com";

    private BackendStandIn backend;
    private int wallet;
    private DBManager db;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        String token = backend.user(EMAIL);
        wallet = backend.wallet(token);
        // The user's numeric id is read from the server record and stored under "id" next to the
        // token and e-mail.
        BackendStandIn.prefs(token, EMAIL).edit().putLong("id", backend.server.user(EMAIL).get("id").getAsLong()).commit();
        db = BackendStandIn.db();
        db.initializeBackupManager("App", "/.profileTest");
        db.insertWallet(BackendStandIn.localWallet(wallet, 1234));
    }

    private static AlertDialog awaitAlert(String text) throws Exception {
        // Dialogs appear only after the asynchronous server call returns, so this polls until an
        // alert with that text is showing.
        BackendStandIn.await(() -> Phone.alert(text) != null);
        AlertDialog dialog = Phone.alert(text);
        // The message on failure is the expected text, naming which dialog never came.
        assertNotNull(text, dialog);
        return dialog;
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheBackend() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.activity_profile_button_change_password).performClick();
        ((TextView) profile.findViewById(R.id.activity_profile_input_old_password)).setText("nope1");
        ((TextView) profile.findViewById(R.id.activity_profile_input_new_password)).setText("fresh42");
        ((TextView) profile.findViewById(R.id.activity_profile_input_confirm_password)).setText("fresh42");
        profile.findViewById(R.id.activity_profile_button_save).performClick();

        Phone.tap(awaitAlert(profile.getString(R.string.profile_error_invalid_old_password)), DialogInterface.BUTTON_POSITIVE);
        // After a refused change the screen stays open.
        assertFalse(profile.isFinishing());
        backend.server.login(EMAIL, "pw", "uid-" + EMAIL);
    }

    @Test
    public void deleteIsRefusedWhileTransactionsAreUnsent() throws Exception {
        // A local transaction not yet sent to the server; its presence is what makes deletion
        // refuse.
        db.insertTransaction(new Transazione(-1, wallet, 1, 1, System.currentTimeMillis(), 258L, 10, 150L, 66L, 1L, 0, 1084,
                "", BackendStandIn.purchase(wallet, 1, 150), 0L), wallet);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.activity_profile_button_eliminate_account).performClick();

        Phone.tap(awaitAlert(profile.getString(R.string.profile_error_sync_needed)), DialogInterface.BUTTON_POSITIVE);
        // OK on the sync-needed alert closes the profile, and the next line shows the server user
        // survives.
        assertTrue(profile.isFinishing());
        assertEquals(EMAIL, backend.server.user(EMAIL).get("email").getAsString());
    }

    @Test
    public void deleteAfterTwoConfirmationsRemovesTheUserAndWipesTheApp() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.activity_profile_button_eliminate_account).performClick();

        // The first warning embeds the app name in upper case.
        Phone.tap(awaitAlert(String.format(profile.getString(R.string.profile_delete_warning),
                profile.getString(R.string.app_name).toUpperCase())), DialogInterface.BUTTON_POSITIVE);
        // The second confirmation is the alert found by the wallet's number.
        Phone.tap(awaitAlert(String.valueOf(wallet)), DialogInterface.BUTTON_POSITIVE);
        Phone.tap(awaitAlert(profile.getString(R.string.profile_delete_account_success)), DialogInterface.BUTTON_POSITIVE);

        assertTrue(profile.isFinishing());
        // A lookup of the deleted user must throw; reaching fail means it still exists.
        try {
            backend.server.user(EMAIL);
            fail("the stand-in still has the user");
        } catch (IOException e) {
            // BackendStandIn reports the missing user as an IOException carrying 404.
            assertTrue(e.getMessage().contains("404"));
        }
        // Deletion also empties the local wallet table and removes the stored access token.
        assertTrue(db.getAllWallets().isEmpty());
        assertFalse(Phone.prefs().contains("access_token"));
    }
}
