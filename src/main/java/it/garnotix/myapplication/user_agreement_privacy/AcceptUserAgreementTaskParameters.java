/*
 * Describes the user-agreement request: a PUT whose path holds the user id and the accepted flag,
 * expecting a String response and using the default locale headers built from the access token.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class AcceptUserAgreementTaskParameters implements HttpAsyncTaskParametersBuilder {
    boolean accepted;
    String accessToken;
    long userId;

    public AcceptUserAgreementTaskParameters(boolean accepted, long userId, String accessToken) {
        this.accepted = accepted;
        this.accessToken = accessToken;
        this.userId = userId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        String httpUrlPattern = "https://api.wallet-service.example/wallet/v4/users/%d/user-conditions/%s";
        // The constructor takes userId before accessToken, but the format only needs userId and
        // accepted; e.g. user 42, accepted true gives a path ending in
        // /users/42/user-conditions/true.
        String httpUrl = String.format(httpUrlPattern, userId, accepted);

        return new BaseHttpAsyncTaskParameters(httpUrl, HttpRequestMethod.PUT, new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken), null);
    }
}
