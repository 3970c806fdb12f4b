/*
 * Tests BaseHttpAsyncTask by calling doInBackground directly on the test thread against the
 * BackendStandIn backend. Three requests cover the three shapes of NetworkTaskResult: an
 * exception, an HTTP status code with no results, and parsed results with no status code.
 */
package it.garnotix.myapplication.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.MalformedURLException;

import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;

@RunWith(RobolectricTestRunner.class)
public class BaseHttpAsyncTaskTest {

    /**
     * Builds a GET request whose response type is the user info DTO, with the default headers for
     * this token and a null body; because doInBackground is called directly, it runs synchronously
     * with no executor.
     */
    private static NetworkTaskResult<UserInfoWithWalletResponseDTO> call(String url, String token) {
        return new BaseHttpAsyncTask<UserInfoWithWalletResponseDTO>(RuntimeEnvironment.getApplication()).doInBackground(
                new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.GET, new TypeToken<UserInfoWithWalletResponseDTO>() {
                }.getType(), NetworkUtils.createDefaultHeaders(token), null));
    }

    /** One request each: a bad URL gives its exception, a non-200 status its bare code, a 200 the parsed body. */
    @Test
    public void badUrlStatusAndBodyResults() throws Exception {
        BackendStandIn stand = BackendStandIn.start();
        // The URL cannot be parsed, so the result carries a MalformedURLException.
        assertTrue(call("not a url", "t").getException() instanceof MalformedURLException);

        NetworkTaskResult<UserInfoWithWalletResponseDTO> refused = call("https://vending.backend.example/uaa/user/info", "wrong");
        // A token the backend does not know gives 401, and no results are parsed.
        assertEquals(Integer.valueOf(401), refused.getHttpStatusCode());
        assertNull(refused.getResults());

        String token = stand.user("net@example.com");
        NetworkTaskResult<UserInfoWithWalletResponseDTO> ok = call("https://vending.backend.example/uaa/user/info", token);
        // A 200 response records no status code, only the parsed body.
        assertNull(ok.getHttpStatusCode());
        assertEquals("net@example.com", ok.getResults().getUserInfo().getEmail());
    }
}
