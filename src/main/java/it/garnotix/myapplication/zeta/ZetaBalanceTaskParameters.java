/*
 * Builds the POST balance request: headers from the access token, a JSON body holding the account
 * id as a string, the checkout transaction id and the mobileUid, and the Gson type for
 * ZetaBalanceResponseDTO.
 */
package it.garnotix.myapplication.zeta;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class ZetaBalanceTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private String transactionId;
    private String mobileUid;
    private long walletId;

    ZetaBalanceTaskParameters(String accessToken, String transactionId, String mobileUid, long walletId) {
        this.accessToken = accessToken;
        this.transactionId = transactionId;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        String url = "https://payments.example/braintree/v3/zeta/balance";
        JsonObject body = new JsonObject();
        // The long wallet id is sent as a decimal string; for example, 42 becomes "42".
        body.addProperty("accountId", String.valueOf(walletId));
        body.addProperty("transactionId", transactionId);
        body.addProperty("mobileUid", mobileUid);

        // The anonymous TypeToken subclass captures the generic response type for Gson.
        return new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.POST, new TypeToken<ZetaBalanceResponseDTO>(){}.getType(), NetworkUtils.createDefaultHeadersWithLocale(accessToken), body.toString());
    }
}
