/*
 * Describes the combined user-agreement-and-privacy request: a PUT to a path built from the user
 * id and the accepted flag, with a String response type and the default locale headers built from
 * the access token.
 */
package it.garnotix.myapplication.user_agreement_privacy;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class AcceptUserAgreementAndPrivacyTaskParameters implements HttpAsyncTaskParametersBuilder {
    private boolean accepted;
    private long userId;
    private String accessToken;

    public AcceptUserAgreementAndPrivacyTaskParameters(boolean accepted, long userId, String accessToken) {
        this.accepted = accepted;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The pattern is split into two literals only for line length; the concatenation forms one
        // constant format string.
        String httpUrlPattern = "https://api.wallet-service.example/wallet/v4/users/%d/" +
                "user-conditions-and-privacy/%s";
        // For user 7 and accepted false the path ends in
        // /users/7/user-conditions-and-privacy/false, since %s prints the boolean as text.
        String httpUrl = String.format(httpUrlPattern, userId, accepted);

        return new BaseHttpAsyncTaskParameters(httpUrl, HttpRequestMethod.PUT, new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken), null);
    }
}
