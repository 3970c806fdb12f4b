/*
 * Builds the checkout POST. The wallet id, amount, payment nonce, payment type and a stored mobile
 * id go into a JSON body. The request is sent with the default headers plus locale derived from
 * the access token. The base task gets the body as a string and reads the response as a String.
 */
package it.garnotix.myapplication.braintree;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

import java.lang.reflect.Type;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class MakePaymentTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private String nonce;
    private String paymentMethodTypeSelected;
    /**
     * Read only when the request is built, to fetch the stored mobile id. Because the preferences
     * are kept rather than the id itself, the value sent is whatever is stored at build time.
     */
    private SharedPreferences preferences;
    private long walletId;
    private long selectedAmountWithDecimalPlaces;

    MakePaymentTaskParameters(String accessToken, String nonce, String paymentMethodTypeSelected, SharedPreferences preferences, long walletId, long selectedAmountWithDecimalPlaces) {
        this.accessToken = accessToken;
        this.nonce = nonce;
        this.paymentMethodTypeSelected = paymentMethodTypeSelected;
        this.preferences = preferences;
        this.walletId = walletId;
        this.selectedAmountWithDecimalPlaces = selectedAmountWithDecimalPlaces;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        String url = "https://api.payments.example/braintree/v3/checkout";

        JsonObject jsonObject = new JsonObject();
        // The ids and amount stay JSON numbers: walletId 7 and amount 1050 give
        // {"accountId":7,"amount":1050,...}.
        jsonObject.addProperty("accountId", walletId);
        jsonObject.addProperty("amount", selectedAmountWithDecimalPlaces);
        jsonObject.addProperty("paymentMethodNonce", nonce);
        jsonObject.addProperty("paymentType", paymentMethodTypeSelected);
        jsonObject.addProperty("mobileUid", Util.getStoredMobileUid(preferences));

        String requestBody = jsonObject.toString();
        Type type = new TypeToken<String>() {}.getType();

        HashMap<String, String> headers = NetworkUtils.createDefaultHeadersWithLocale(accessToken);

        return new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.POST, type, headers, requestBody);
    }
}
