package it.garnotix.myapplication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void storedTokenGoesStraightToMainActivity() {
        preferences().edit().putString("access_token", "token").putBoolean("WIZARD_WAS_SHOWN", true).commit();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** First run: the welcome wizard opens over the form; a bad form shows its error and starts no login. */
    @Test
    public void firstRunShowsWizardAndFormErrorsStopTheLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(WizardType.WELCOME, wizard.getSerializableExtra("WIZARD_TYPE"));
        assertTrue(wizard.hasExtra("merchantName"));

        EditText email = activity.findViewById(R.id.activity_login_email);
        EditText password = activity.findViewById(R.id.activity_login_password);
        String[][] cases = {
                {"", "secret1", "email", activity.getString(R.string.error_email_required)},
                {"not-an-email", "secret1", "email", activity.getString(R.string.error_invalid_email)},
                {"anna@example.it", "", "password", activity.getString(R.string.error_mypassword)},
                {"anna@example.it", "1234", "password", activity.getString(R.string.error_short_password)},
        };
        for (String[] c : cases) {
            email.setError(null);
            password.setError(null);
            email.setText(c[0]);
            password.setText(c[1]);

            activity.findViewById(R.id.activity_login_button).performClick();

            EditText wrong = c[2].equals("email") ? email : password;
            EditText right = wrong == email ? password : email;
            assertEquals(c[3], String.valueOf(wrong.getError()));
            assertNull(right.getError());
            // The button is disabled only when a login call starts.
            assertTrue(activity.findViewById(R.id.activity_login_button).isEnabled());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", preferences().getString("access_token", ""));
    }
}
