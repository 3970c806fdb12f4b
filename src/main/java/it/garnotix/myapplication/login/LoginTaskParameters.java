/*
 * Turns the three values that LoginActivity passes into a JSON POST body for the token endpoint.
 * The response is parsed into a plain JsonObject, from which LoginActivity reads access_token.
 */
package it.garnotix.myapplication.login;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * POSTs the credentials with the mobile uid; the answer is {"access_token": ...}, and wrong
 * credentials give 401.
 */
public class LoginTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String email;
    private final String password;
    private final String mobileUid;

    LoginTaskParameters(String email, String password, String mobileUid) {
        this.email = email;
        this.password = password;
        this.mobileUid = mobileUid;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject output = new JsonObject();
        output.addProperty("email", email);
        output.addProperty("password", password);
        // LoginActivity reads the mobile uid from preferences after initAppInstanceId has run, so
        // it is normally already set here.
        output.addProperty("mobileUid", mobileUid);

        // The base headers carry no Authorization, since there is no token yet.
        // UserInfoTaskParameters and LogoutTaskParameters build theirs with the token instead.
        HashMap<String, String> headers = NetworkUtils.createBaseHeadersWithLocale();
        // The request asks for JSON because the response type below is JsonObject.
        headers.put("Accept", "application/json");

        return new BaseHttpAsyncTaskParameters(
                "https://vending.backend.example/uaa/oauth/token",
                HttpRequestMethod.POST,
                new TypeToken<JsonObject>() {}.getType(),
                headers,
                output.toString()
        );
    }
}
