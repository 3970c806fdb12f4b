/*
 * Runs UserActivationTask against the backend that BackendStandIn starts, one activation per call
 * to activate, and reads what the task reported from a fresh Responder each time. The test
 * activates one merchant and location pair, checks both device packets it returns, activates the
 * same pair again, adds a second pair, then expects a third to be refused with 409.
 */
package it.garnotix.myapplication.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.BackendStandIn;
import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.self_db.model.Wallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E2 against the backend stand-in: a wallet per merchant and location, with packets for it, and at most two. */
@RunWith(RobolectricTestRunner.class)
public class UserActivationTaskTest {

    /** The activity's side of the task, as MainActivity implements it. */
    static class Responder extends ContextWrapper implements UserActivationTaskResponder {
        /**
         * Set by the success callback and by the HTTP-failure callback; it stays 0 when only the
         * exception callback runs.
         */
        int status;
        /**
         * On the 409 the test casts this to String, so the refusal must arrive through
         * userActivationTaskCompletedWithResponse with the error body as the response object.
         */
        Object response;

        Responder() {
            // The task receives this responder as its Context, so it is backed by the Robolectric
            // application.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void userActivationTaskCompletedWithResponse(int statusCode, Object responseObject, Wallet wallet) {
            status = statusCode;
            response = responseObject;
        }

        @Override
        public void activationTaskFailedWithHttpStatusCode(int statusCode, Exception exception) {
            // Only the code is kept, so response stays null on this path.
            status = statusCode;
        }

        @Override
        public void activationTaskFailedWithException(Exception exception) {
            // The status stays 0 here, so an exception fails the status assertions in the test.
            response = exception;
        }
    }

    @Test
    public void activatesWalletsUpToTwoThenAnswersTheLimit() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        SharedPreferences prefs = BackendStandIn.prefs(backend.user("eve@example.com"), "eve@example.com");

        Responder first = activate(prefs, "0102", "01");
        assertEquals(201, first.status);
        ActivationResponseWithRechargeListDTO dto = (ActivationResponseWithRechargeListDTO) first.response;
        // Each of the two packet versions must name this account.
        int id = dto.getAccount().getId();
        assertEquals("EUR", dto.getMerchantInfo().getCurrency());
        for (String packet : new String[]{dto.getDevicePacketV1(), dto.getDevicePacketV2()}) {
            AccessPacketParser parser = new AccessPacketParserBuilder(packet).build();
            assertEquals(id, parser.getAccountId());
            // For the merchant code "0102" and location "01" passed to activate, the parser must
            // report 258 and 1.
            assertEquals(258, parser.getMerchantId());
            assertEquals(1, parser.getLocationCode());
        }
        assertEquals(200, activate(prefs, "0102", "01").status); // the same wallet again
        // A different merchant and location counts as a new wallet, the second one, so it returns
        // 201.
        assertEquals(201, activate(prefs, "1234", "02").status);

        // The known merchant with a new location makes a third wallet, one more than the limit.
        Responder third = activate(prefs, "0102", "03");
        assertEquals(409, third.status);
        assertTrue(((String) third.response).contains("Max number of allowed wallets is: 2"));
    }

    /**
     * The access token is read from the prefs that BackendStandIn.prefs filled, and the prefs are
     * passed to the task as well.
     */
    private static Responder activate(SharedPreferences prefs, String merchant, String location) throws Exception {
        Responder responder = new Responder();
        BackendStandIn.run(new UserActivationTask(responder, null),
                new UserActivationTaskParameters(prefs.getString("access_token", null), merchant, location, "0042", "00", prefs));
        return responder;
    }
}
