/*
 * Describes the delete-account request for one user: a DELETE with the user id in the path, the
 * default headers built from the access token, and no body.
 */
package it.garnotix.myapplication.profile;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class DeleteAccountTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final long userId;

    public DeleteAccountTaskParameters(String accessToken, long userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // %s turns the long id into decimal text, so userId 42 gives …/wallet/v1/user/42. The null
        // last argument means the request is sent without a body.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://vending.backend.example/wallet/v1/user/%s", userId),
                HttpRequestMethod.DELETE,
                new TypeToken<DeleteAccountResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeaders(accessToken),
                null);
    }
}
