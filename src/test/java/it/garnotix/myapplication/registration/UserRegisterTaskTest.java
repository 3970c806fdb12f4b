package it.garnotix.myapplication.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.RegisterResponseDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E1 against the backend stand-in: the user exists after it, and a second sign-up with that e-mail is refused. */
@RunWith(RobolectricTestRunner.class)
public class UserRegisterTaskTest {

    @Test
    public void registersTheUserThenRefusesTheSameEmail() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        Context app = RuntimeEnvironment.getApplication();

        RegisterResponseDTO first = register(app);
        assertEquals("success", first.getMessage());
        assertEquals("Ada", backend.server.user("ada@example.com").get("firstName").getAsString());
        assertNotNull(backend.server.login("ada@example.com", "secret1", "uid"));

        RegisterResponseDTO again = register(app);
        assertEquals("100", again.getError());
    }

    private static RegisterResponseDTO register(Context app) throws Exception {
        BackendStandIn.run(new UserRegisterTask(app),
                new UserRegisterTaskParameters(app, "Ada", "Lovelace", "ada@example.com", "secret1", "secret1", "10/12/1990", 1));
        Intent sent = BackendStandIn.broadcast("registration");
        assertEquals(200, sent.getIntExtra("status_code", 0));
        return new Gson().fromJson(sent.getStringExtra("response_body"), RegisterResponseDTO.class);
    }
}
