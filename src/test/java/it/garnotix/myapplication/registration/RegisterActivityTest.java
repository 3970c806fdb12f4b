/*
 * Opens RegisterActivity the way a user does: from LoginActivity's register link. register sets
 * the text fields, picks the birth date in the date picker, sets the two boxes and taps register.
 * Server outcomes are read back through BackendStandIn, and alerts are awaited by their message
 * text. tearDown clears FirebaseApp instances after each test.
 */
package it.garnotix.myapplication.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.Phone;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/** J3 from the login screen's link against the stand-in (E1): success, an e-mail already used, and the form's refusals before any call. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private BackendStandIn backend;
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        Phone.ready();
        Phone.prefs().edit().putBoolean("WIZARD_WAS_SHOWN", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.activity_login_register).performClick();
        // The register screen is built from the intent the login link started, so it receives
        // whatever that intent carries.
        activity = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        // Clears FirebaseApp instances so the next test does not find one already initialized.
        FirebaseApp.clearInstancesForTest();
    }

    private void text(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Fills the form (birth date through the picker, 15 March 1990) and taps register. */
    private void register(String email, String password, boolean boxesTicked) {
        text(R.id.firstname, "Ada");
        text(R.id.surname, "Lovelace");
        text(R.id.email, email);
        text(R.id.password, password);
        text(R.id.repeatPassword, password);
        activity.findViewById(R.id.activity_register_txtDate).performClick();
        // Runs the main looper so the click's date picker is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is March; the server stores it as "15/3/1990"
        // (checked below).
        picker.updateDate(1990, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper again so the picked date reaches the form before register is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) activity.findViewById(R.id.registration_privacy_policy_checkbox)).setChecked(boxesTicked);
        ((CheckBox) activity.findViewById(R.id.registration_data_treatment_checkbox)).setChecked(true);
        // Only the privacy box follows boxesTicked; the data-treatment box is always ticked.
        activity.findViewById(R.id.btnRegister).performClick();
    }

    private AlertDialog awaitAlert(int message) throws Exception {
        // The alert follows an asynchronous call, so this polls until one with the message shows.
        BackendStandIn.await(() -> Phone.alert(activity.getString(message)) != null);
        return Phone.alert(activity.getString(message));
    }

    @Test
    public void registeredUserCanLogIn() throws Exception {
        register("ada@example.com", "secret1", true);

        Phone.tap(awaitAlert(R.string.registration_successful), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The birth date reaches the server as day/month/year with a 1-based month and no leading
        // zeros.
        assertEquals("15/3/1990", backend.server.user("ada@example.com").get("birthDate").getAsString());
        assertNotNull(backend.server.login("ada@example.com", "secret1", "uid"));
    }

    @Test
    public void passwordFieldsTakeTextAndMaskIt() {
        for (int id : new int[]{R.id.password, R.id.repeatPassword}) {
            EditText field = activity.findViewById(id);
            // Both fields must be text with the password variation, and mask what is typed.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void usedEmailGetsUserAlreadyExists() throws Exception {
        register("demo@example.com", "secret1", true);

        assertNotNull(awaitAlert(R.string.userAlreadyExists));
    }

    @Test
    public void shortPasswordAndUntickedBoxAreRefusedBeforeAnyCall() throws Exception {
        // A 3-character password is refused on the field itself.
        register("ada@example.com", "abc", true);
        assertEquals(activity.getString(R.string.error_short_password),
                String.valueOf(((EditText) activity.findViewById(R.id.password)).getError()));

        register("ada@example.com", "secret1", false);
        // No progress dialog came after the date picker: no call started.
        assertSame(DatePickerDialog.class, ShadowDialog.getLatestDialog().getClass());
        try {
            // The user must be unknown to the server; the 404 shows the unticked box stopped the
            // registration.
            backend.server.user("ada@example.com");
            fail("registered without the boxes ticked");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
    }
}
