/*
 * Runs LoginActivity under Robolectric. With a stored token and the wizard already seen, it
 * forwards to MainActivity. On a first run it opens the welcome wizard, and form errors stop the
 * login. Against the backend that BackendStandIn starts, it logs in, keeps the form on a wrong
 * password, and uploads packets left in a backup file. tearDown clears FirebaseApp after each test
 * because some tests call Phone.ready. logIn marks the wizard as shown, so any activity started
 * afterwards comes from the login.
 */
package it.garnotix.myapplication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.Phone;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.backup_on_file.BackupAccessPacketsOperationParameters;
import it.garnotix.self_db.backup_on_file.BackupManager;
import it.garnotix.self_db.backup_on_file.InitOperationParameters;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * This is the same "myPreferences" file that Phone.prefs and the tests' asserts read.
     */
    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void storedTokenGoesStraightToMainActivity() {
        // Both the token and the wizard flag are stored before the activity is built.
        preferences().edit().putString("access_token", "token").putBoolean("WIZARD_WAS_SHOWN", true).commit();

        // Only create() runs, so the redirect to MainActivity must happen in onCreate.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one activity is started, and the activity finishes itself.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** First run: the welcome wizard opens over the form; a bad form shows its error and starts no login. */
    @Test
    public void firstRunShowsWizardAndFormErrorsStopTheLogin() {
        // With empty prefs, the full setup starts the welcome wizard before the form is used.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(WizardType.WELCOME, wizard.getSerializableExtra("WIZARD_TYPE"));
        assertTrue(wizard.hasExtra("merchantName"));

        EditText email = activity.findViewById(R.id.activity_login_email);
        EditText password = activity.findViewById(R.id.activity_login_password);
        // Each row holds the email, the password, the field expected to show the error, and the
        // expected message. For example, "1234" has four characters and gives the short-password
        // error, while "secret1" passes.
        String[][] cases = {
                {"", "secret1", "email", activity.getString(R.string.error_email_required)},
                {"not-an-email", "secret1", "email", activity.getString(R.string.error_invalid_email)},
                {"anna@example.it", "", "password", activity.getString(R.string.error_mypassword)},
                {"anna@example.it", "1234", "password", activity.getString(R.string.error_short_password)},
        };
        for (String[] c : cases) {
            // Clearing both fields' errors stops an error left by the previous row from satisfying
            // this row's asserts.
            email.setError(null);
            password.setError(null);
            email.setText(c[0]);
            password.setText(c[1]);

            activity.findViewById(R.id.activity_login_button).performClick();

            EditText wrong = c[2].equals("email") ? email : password;
            EditText right = wrong == email ? password : email;
            assertEquals(c[3], String.valueOf(wrong.getError()));
            // Only the field that broke a rule may show an error.
            assertNull(right.getError());
            // The button is disabled only when a login call starts.
            assertTrue(activity.findViewById(R.id.activity_login_button).isEnabled());
        }
        // The wizard intent was already taken above, so no further activity may have been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The default "" stands for "no token stored".
        assertEquals("", preferences().getString("access_token", ""));
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * The method returns right after the click; callers wait for the result with
     * BackendStandIn.await.
     */
    private LoginActivity logIn(String email, String password) {
        preferences().edit().putBoolean("WIZARD_WAS_SHOWN", true).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.activity_login_password)).setText(password);
        activity.findViewById(R.id.activity_login_button).performClick();
        return activity;
    }

    /** J1 against the stand-in: the token and user are stored, home opens, and with no wallet yet it shows the create-wallet wizard. */
    @Test
    public void loginReachesHomeWhereAUserWithoutWalletGetsTheCreateWalletWizard() throws Exception {
        // The backend, the local database and the phone are readied before the activity is built.
        BackendStandIn.start();
        BackendStandIn.db();
        Phone.ready();
        LoginActivity activity = logIn("demo@example.com", "demo1234");
        // A successful login finishes the activity, so this is the wait for the login call to
        // complete.
        BackendStandIn.await(activity::isFinishing);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("demo@example.com", preferences().getString("email", null));
        // The id must come from the backend, so it has to be above the default of 0.
        assertTrue(preferences().getLong("id", 0L) > 0);

        // MainActivity is started with the intent that the login produced.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        MainActivity main = controller.get();
        // A one-element array lets the lambda keep the intent it took.
        Intent[] wizard = new Intent[1];
        BackendStandIn.await(() -> (wizard[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ScreenSlidePagerActivity.class.getName(), wizard[0].getComponent().getClassName());
        assertEquals(WizardType.CREATE_WALLET, wizard[0].getSerializableExtra("WIZARD_TYPE"));
        // Taking MainActivity through its whole lifecycle ends it before the test returns.
        controller.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordGets401AndTheFormStays() throws Exception {
        BackendStandIn.start();
        LoginActivity activity = logIn("demo@example.com", "wrong99");
        EditText password = activity.findViewById(R.id.activity_login_password);
        // The 401 answer arrives later, so the test waits for the password error to appear.
        BackendStandIn.await(() -> password.getError() != null);

        assertEquals(activity.getString(R.string.login_wrong_credentials), String.valueOf(password.getError()));
        // The button is enabled again after the failed call.
        assertTrue(activity.findViewById(R.id.activity_login_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", preferences().getString("access_token", ""));
    }

    /** J33: a purchase an earlier installation left in the backup file is uploaded (E13) at the next login and leaves the file. */
    @Test
    public void loginUploadsThePacketsLeftInTheBackupFile() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        // A wallet is created under another installation's login, to be the owner of the backed-up
        // purchase.
        int wallet = backend.wallet(backend.server.login("demo@example.com", "demo1234", "uid-earlier"));
        Context app = RuntimeEnvironment.getApplication();
        BackupManager earlier = new BackupManager();
        // The backup file is initialised before the purchase of 30 on that wallet is written into
        // it.
        earlier.performOperationForWallet(new InitOperationParameters(Util.createSafeAppNameWithProductFlavor(app), Util.getBackupFileName(app)));
        earlier.performOperationForWallet(new BackupAccessPacketsOperationParameters(wallet, BackendStandIn.purchase(wallet, 1, 30), 1000L));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + Util.getBackupFileName(app));
        // The file is written after this call returns, so the test waits for it before continuing.
        BackendStandIn.await(file::exists);
        BackendStandIn.db();
        Phone.ready();

        LoginActivity activity = logIn("demo@example.com", "demo1234");
        // Success needs both the login to finish and the file to be removed.
        BackendStandIn.await(() -> activity.isFinishing() && !file.exists());

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The -30 matches the purchase of 30 that was written to the backup file.
        assertEquals(-30, backend.server.user("demo@example.com").getAsJsonArray("wallets").get(0).getAsJsonObject().get("balance").getAsInt());
        assertFalse(file.exists());
    }
}
