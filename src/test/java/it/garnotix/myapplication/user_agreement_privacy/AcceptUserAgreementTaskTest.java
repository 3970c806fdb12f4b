/*
 * Runs the three acceptance tasks against a BackendStandIn server and reads the user's stored
 * flags back from the server record. A combined acceptance followed by a privacy refusal leaves
 * conditions accepted and privacy not accepted. A task sent with a different user id under the
 * same token returns "KO" and leaves the stored conditions flag unchanged.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E3-E5 against the backend stand-in: each answer is kept for the user; another user's id is refused. */
@RunWith(RobolectricTestRunner.class)
public class AcceptUserAgreementTaskTest {

    @Test
    public void answersAreKeptPerUserAndAnotherUsersIdIsRefused() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("tom@example.com");
        // The numeric id the server assigned, read from the server's own record, so the tasks send
        // the real id that matches the token.
        long id = backend.server.user("tom@example.com").get("id").getAsLong();
        Context app = RuntimeEnvironment.getApplication();

        assertEquals("OK", BackendStandIn.run(new AcceptUserAgreementAndPrivacyTask(app, true),
                new AcceptUserAgreementAndPrivacyTaskParameters(true, id, token)).getResults());
        assertEquals("OK", BackendStandIn.run(new AcceptPrivacyPolicyTask(app, false),
                new AcceptPrivacyPolicyTaskParameters(false, id, token)).getResults());
        JsonObject user = backend.server.user("tom@example.com");
        assertTrue(user.get("conditionsAccepted").getAsBoolean());
        assertFalse(user.get("privacyAccepted").getAsBoolean());

        // id + 1 is not this user's id, while the token still is the user's, so the server refuses
        // the request.
        assertEquals("KO", BackendStandIn.run(new AcceptUserAgreementTask(app, false),
                new AcceptUserAgreementTaskParameters(false, id + 1, token)).getResults());
        // Still true: the refused request did not store false.
        assertTrue(backend.server.user("tom@example.com").get("conditionsAccepted").getAsBoolean());
    }
}
