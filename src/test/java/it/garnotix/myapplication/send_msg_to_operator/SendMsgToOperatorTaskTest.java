/*
 * Calls SendMsgToOperatorTask directly through BackendStandIn.run, once with the token the server
 * issued and once with one it never issued. The first run must finish with no exception and leave
 * a message whose title and type match the parameters given. The second must report HTTP status
 * 401.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import it.garnotix.myapplication.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** E17 against the backend stand-in: the message is kept for the operator; without a valid token it is refused with 401. */
@RunWith(RobolectricTestRunner.class)
public class SendMsgToOperatorTaskTest {

    @Test
    public void messageIsKeptAndAnUnknownTokenGets401() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        String token = backend.user("mia@example.com");
        int wallet = backend.wallet(token);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();

        // A null exception means the call succeeded; the message is then read back from the
        // server's record for the user, first entry.
        assertEquals(null, BackendStandIn.run(new SendMsgToOperatorTask(activity),
                new SendMsgToOperatorTaskParameters(token, "SN-7", "No coffee", "", wallet, 2)).getException());
        JsonObject message = backend.server.user("mia@example.com").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("SN-7", message.get("title").getAsString());
        assertEquals(2, message.get("type").getAsInt());

        // "expired" was never issued by the server, so the same parameters are refused with 401
        // instead of being kept.
        assertEquals(401, (int) BackendStandIn.run(new SendMsgToOperatorTask(activity),
                new SendMsgToOperatorTaskParameters("expired", "SN-7", "Again", "", wallet, 2)).getHttpStatusCode());
    }
}
