/*
 * Turns the user id, access token and the old, new and confirmation passwords into the request
 * description for a change-password call. The ChangePasswordTask runs that request.
 */
package it.garnotix.myapplication.profile;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ChangePasswordResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class ChangePasswordTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private long userId;

    ChangePasswordTaskParameters(String accessToken,  String oldPassword, String newPassword, String confirmPassword, long userId) {
        this.accessToken = accessToken;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
        this.userId = userId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // JSON body, e.g. {"userId":7,"oldPassword":…,"newPassword":…,"confirmPassword":…}. userId
        // is added as a number, not a string.
        JsonObject output = new JsonObject();
        output.addProperty("userId", userId);
        output.addProperty("oldPassword", oldPassword);
        output.addProperty("newPassword", newPassword);
        output.addProperty("confirmPassword", confirmPassword);

        // A PUT to the password endpoint with the JSON text as the body. The response is parsed
        // into ChangePasswordResponseDTO through the TypeToken's type. The headers come from
        // createXauthHeaders, not the default headers used by the delete call.
        return new BaseHttpAsyncTaskParameters(
                "https://vending.backend.example/uaa/user/password",
                HttpRequestMethod.PUT,
                new TypeToken<ChangePasswordResponseDTO>() {}.getType(),
                NetworkUtils.createXauthHeaders(accessToken),
                output.toString()
        );
    }
}
