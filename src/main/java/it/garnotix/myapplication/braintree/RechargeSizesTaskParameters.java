/*
 * Describes the GET for the recharge sizes at a URL the caller supplies. The type token tells the
 * base task to read the response as a RechargeSizesResponseDTO.
 */
package it.garnotix.myapplication.braintree;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class RechargeSizesTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private String url;

    public RechargeSizesTaskParameters(String accessToken, String url) {
        this.accessToken = accessToken;
        this.url = url;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        Type type = new TypeToken<RechargeSizesResponseDTO>() {}.getType();
        // Uses the plain default headers, not the locale variant that the other request builders
        // here use.
        HashMap<String, String> headers = NetworkUtils.createDefaultHeaders(accessToken);

        // The URL is passed on exactly as stored. It is not checked here, and the GET carries no
        // body.
        return new BaseHttpAsyncTaskParameters(
                url,
                HttpRequestMethod.GET,
                type,
                headers,
                null);
    }
}
