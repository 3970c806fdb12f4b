package it.garnotix.myapplication.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** E14 and E15 against the backend stand-in: the password changes only with the right old one; a deleted account can no longer log in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTaskTest {

    @Test
    public void passwordChangesWithTheRightOldOneAndDeletedAccountCannotLogIn() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("pat@example.com");
        long id = backend.server.user("pat@example.com").get("id").getAsLong();
        BackendStandIn.prefs(token, "pat@example.com");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        ChangePasswordResponseDTO wrong = BackendStandIn.run(new ChangePasswordTask(activity),
                new ChangePasswordTaskParameters(token, "nope", "new-pw", "new-pw", id)).getResults();
        assertEquals("KO", wrong.getMessage());
        assertEquals("101", wrong.getError());
        ChangePasswordResponseDTO changed = BackendStandIn.run(new ChangePasswordTask(activity),
                new ChangePasswordTaskParameters(token, "pw", "new-pw", "new-pw", id)).getResults();
        assertEquals("OK", changed.getMessage());
        backend.server.login("pat@example.com", "new-pw", "uid");

        assertEquals("OK", BackendStandIn.run(new DeleteAccountTask(activity), new DeleteAccountTaskParameters(token, id)).getResults().getStatus());
        try {
            backend.server.login("pat@example.com", "new-pw", "uid");
            fail("deleted account logged in");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("401"));
        }
    }
}
