/*
 * Describes a GET request for a wallet's fidelity-card endpoint, addressed by wallet id. It sends
 * the default headers built from the access token together with the locale. The TypeToken asks for
 * the response body as a plain String rather than a DTO, which matches the String result type of
 * LoyaltyPointsTask.
 */
package it.garnotix.myapplication.summary;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

class LoyaltyPointsTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final long walletId;

    LoyaltyPointsTaskParameters(String accessToken, long walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-service.example/wallet/v5/accounts/%s/fidelity-card", walletId),
                HttpRequestMethod.GET,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null);
    }

}
