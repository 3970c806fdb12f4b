/*
 * Builds the request for fetching a token for one wallet. It is a GET with no body, uses the
 * default headers with locale built from the access token, and sets a String result type that the
 * base task uses for the response.
 */
package it.garnotix.myapplication.braintree;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class BraintreeGetTokenTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private long walletId;


    BraintreeGetTokenTaskParameters(String accessToken, long walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The wallet id goes into the path, so walletId 42 gives .../token/42.
        String url = String.format("https://api.payments.example/braintree/v1/token/%s", String.valueOf(walletId));
        Type type = new TypeToken<String>() {}.getType();
        HashMap<String, String> headers = NetworkUtils.createDefaultHeadersWithLocale(accessToken);

        return new BaseHttpAsyncTaskParameters(url, HttpRequestMethod.GET, type, headers, null);
    }
}
