package it.garnotix.myapplication.stripe;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Constants;

/**
 * GETs the Stripe publishable key of the wallet's merchant; the wallet id goes into the path.
 */
public class PublishableKeyTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final int walletId;

    public PublishableKeyTaskParameters(String accessToken, int walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                String.format(Constants.STRIPE_GET_PUBLISHABLE_KEY, walletId),
                HttpRequestMethod.GET,
                new TypeToken<PublishableKeyResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null);
    }
}
