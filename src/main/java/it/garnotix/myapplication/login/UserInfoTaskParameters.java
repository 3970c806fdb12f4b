/*
 * Builds a bodyless GET that is authorized with the token passed in, not with a stored one.
 * LoginActivity writes the token to preferences only after this answer arrives.
 */
package it.garnotix.myapplication.login;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * GETs the user's profile and wallets with the token just received.
 */
public class UserInfoTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;

    UserInfoTaskParameters(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // The response becomes a UserInfoWithWalletResponseDTO. LoginActivity rejects it when the
        // user info or the wallets are null.
        return new BaseHttpAsyncTaskParameters(
                "https://vending.backend.example/uaa/user/info",
                HttpRequestMethod.GET,
                new TypeToken<UserInfoWithWalletResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null);
    }
}
