/*
 * Builds the POST checkout request: headers from the access token, a JSON body with the account id
 * as a string, the amount as chosen in the spinner and the mobileUid, and the Gson type for
 * ZetaCheckoutResponseDTO.
 */
package it.garnotix.myapplication.zeta;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class ZetaCheckoutTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private String amount;
    private String mobileUid;
    private int walletId;

    ZetaCheckoutTaskParameters(String accessToken, String amount, String mobileUid, int walletId) {
        this.accessToken = accessToken;
        this.amount = amount;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        String url = "https://payments.example/braintree/v1/zeta/checkout";
        JsonObject body = new JsonObject();
        body.addProperty("accountId", String.valueOf(walletId));
        // The amount stays a string, so a spinner value such as "10" is sent as the JSON string
        // "10", not as a number.
        body.addProperty("amount", amount);
        body.addProperty("mobileUid", mobileUid);

        return new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.POST, new TypeToken<ZetaCheckoutResponseDTO>(){}.getType(), NetworkUtils.createDefaultHeadersWithLocale(accessToken), body.toString());
    }
}
