package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

import stubs.backend.BackendServer;

/**
 * Test support for the tests that run the app's own network tasks against the backend stand-in
 * (stubs/backend): starting it, users and wallets made through its ordinary calls, and running a task.
 */
public final class BackendStandIn {

    public final BackendServer.Handle server;

    private BackendStandIn(BackendServer.Handle server) {
        this.server = server;
    }

    /** The stand-in back at its data file's state. */
    public static BackendStandIn start() throws Exception {
        return new BackendStandIn(BackendServer.Handle.start());
    }

    /** Registers the user and logs them in from installation "uid-" + email; returns the access token. */
    public String user(String email) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", "pw");
        body.addProperty("matchingPassword", "pw");
        body.addProperty("firstName", "Test");
        server.api("POST", "https://registration-service.example/uaa/user/registration", null, body.toString());
        // The installation id must match the PREF_UNIQUE_ID that prefs() stores for the same
        // email.
        return server.login(email, "pw", "uid-" + email);
    }

    /** Activates the user's wallet at merchant 258 (0x0102), location 1; returns its account id. */
    public int wallet(String token) throws Exception {
        // Merchant "0102" is hex for 258, the merchant localWallet and purchase() use.
        return server.api("POST", "https://api.example/wallet/v5/accounts", token, "{\"merchantId\":\"0102\",\"locationCode\":\"01\",\"machineId\":\"0042\"}")
                .getAsJsonObject("account").get("id").getAsInt();
    }

    /** A machine's 40-byte answer packet for a purchase (type 1) of this price on the wallet (AccessPacketParser40 layout). */
    public static String purchase(int wallet, int tx, int price) {
        // 6+2+6+2+6+4+4+4+4+2+8+32 = 80 hex digits, and price 150 becomes 0096. A wallet or
        // transaction id above 0xFFFFFF, or a price above 0xFFFF, widens the string past 40 bytes.
        return String.format("%06X01%06X000000010102000A%04X00420100000000%s", wallet, tx, price, "A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5A5");
    }

    /** Uploads packets as the app's sync does (E12), for set-up. */
    public JsonObject sync(String token, int wallet, String... packets) throws Exception {
        JsonArray requests = new JsonArray();
        for (String packet : packets) {
            JsonObject request = new JsonObject();
            request.addProperty("devicePacket", packet);
            requests.add(request);
        }
        JsonObject body = new JsonObject();
        body.add("selfBlueRequests", requests);
        return server.api("POST", "https://vending.walletservice.example/wallet/v5/accounts/" + wallet + "/requests", token, body.toString());
    }

    /** Runs the main looper until the condition holds (a task started by an activity has ended). */
    public static void await(BooleanSupplier done) throws Exception {
        // At most 1200 rounds of 50 ms, 60 s. It returns quietly when time runs out, leaving the
        // caller's asserts to fail.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs what background requests post back for two seconds, for a check that one did not happen. */
    public static void settle() throws Exception {
        // 40 rounds of 50 ms.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A fresh DBManager on this test's application (its singletons outlive a test). */
    public static DBManager db() throws Exception {
        // The three static fields are nulled so getInstance rebuilds on this test's application.
        // The names must match the fields exactly.
        for (String[] f : new String[][]{{"it.garnotix.self_db.DBManager", "instance"},
                {"it.garnotix.self_db.dao.Database", "instance"}, {"it.garnotix.self_db.dao.Database", "dbHelper"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        return DBManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The stand-in wallet as the app stores it (merchant 258, EUR, 2 decimal places). */
    public static Wallet localWallet(int id, int balance) {
        return new Wallet(id, "Caffe Stand-in", balance, 258L, 1L, "", "", "", "EUR", 2L, "IT", 0L, 1, 0, 0, 0, 1, 1, 10, 50, 1);
    }

    /** The preferences the tasks read, holding this token and installation id. */
    public static SharedPreferences prefs(String token, String email) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // commit, not apply, so a task started right after reads these values.
        prefs.edit().putString("access_token", token).putString("PREF_UNIQUE_ID", "uid-" + email).putString("email", email).commit();
        return prefs;
    }

    /** Runs the task to its end, onPostExecute included; returns what doInBackground returned. */
    @SafeVarargs
    public static <P, R> R run(AsyncTask<P, ?, R> task, P... params) throws Exception {
        // get() returns once doInBackground is done, but onPostExecute is posted to the main
        // looper, hence the idle. More than 30 s throws TimeoutException.
        R result = task.execute(params).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The last broadcast sent with this action, or null. */
    public static Intent broadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searched from the end to find the latest.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }
}
