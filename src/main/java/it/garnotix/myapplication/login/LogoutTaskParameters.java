/*
 * Keeps the preferences and the DBManager and reads them only when getHttpAsyncTaskParameters
 * runs. The wallet ids, mobile uid, device and app details and the access token all come from what
 * is stored at that moment.
 */
package it.garnotix.myapplication.login;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.Wallet;

/**
 * Logs this installation out of every stored wallet. The body is built when the task runs, so it
 * lists the wallets stored at that moment; the response is read as raw text.
 */
public class LogoutTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final SharedPreferences preferences;
    private final DBManager dbManager;

    public LogoutTaskParameters(SharedPreferences preferences, DBManager dbManager) {
        this.preferences = preferences;
        this.dbManager = dbManager;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonArray accountIds = new JsonArray();
        // Wallets 7 and 9 give "accountIds":[7,9]. With no stored wallet the array is empty, and
        // the request is still sent.
        for (Wallet wallet : dbManager.getAllWallets()) {
            accountIds.add(wallet.getId());
        }

        JsonObject output = new JsonObject();
        output.add("accountIds", accountIds);
        // The same uid that was sent with the login names this installation here.
        output.addProperty("mobileUid", Util.getStoredMobileUid(preferences));
        output.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
        output.add("appDetails", Util.createAppDetailsObjectNode(preferences));

        // The Authorization header carries the stored token, so this must run before the token is
        // removed from preferences. The String response type hands the raw body to LogoutTask.
        return new BaseHttpAsyncTaskParameters(
                "https://vending.backend.example/uaa/logout",
                HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(Util.getStoredAccessToken(preferences)),
                output.toString()
        );
    }
}
