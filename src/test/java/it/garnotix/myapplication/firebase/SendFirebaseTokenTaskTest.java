package it.garnotix.myapplication.firebase;

import static org.junit.Assert.assertEquals;

import it.garnotix.myapplication.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E16 against the backend stand-in: the Firebase token is kept for the user. */
@RunWith(RobolectricTestRunner.class)
public class SendFirebaseTokenTaskTest {

    @Test
    public void tokenIsKeptForTheUser() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("fay@example.com");
        long id = backend.server.user("fay@example.com").get("id").getAsLong();

        assertEquals("OK", BackendStandIn.run(new SendFirebaseTokenTask(RuntimeEnvironment.getApplication()),
                new SendFirebaseTokenTaskParameters(token, "fcm-token-1", id)).getResults());
        assertEquals("fcm-token-1", backend.server.user("fay@example.com").get("firebaseToken").getAsString());
    }
}
