/*
 * Describes the privacy-policy request for the network layer: a PUT whose path carries the user id
 * and the accepted flag, whose response is read as a String, and whose headers come from the
 * default locale headers built with the access token.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class AcceptPrivacyPolicyTaskParameters implements HttpAsyncTaskParametersBuilder {
    boolean accepted;
    long userId;
    String accessToken;

    public AcceptPrivacyPolicyTaskParameters(boolean accepted, long userId, String accessToken) {
        this.accepted = accepted;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        String httpUrlPattern = "https://api.wallet-service.example/wallet/v4/users/%d/privacy/%s";
        // %d takes the long user id and %s prints the boolean as "true" or "false", so user 42
        // with accepted true gives a path ending in /users/42/privacy/true.
        String httpUrl = String.format(httpUrlPattern, userId, accepted);

        return new BaseHttpAsyncTaskParameters(httpUrl, HttpRequestMethod.PUT, new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken), null);
    }
}
