/*
 * Holds the values of one message and converts them into a POST request description. The JSON body
 * carries type, title, description and attachment. The wallet id fills the endpoint path, and the
 * access token goes into the default headers built together with the locale.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class SendMsgToOperatorTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String titleOrSerialNumber;
    private final String msgText;
    private final String encodedPhoto;
    private final int walletId;
    private final int messageType;

    SendMsgToOperatorTaskParameters(String accessToken, String title, String body,
                                    String photo, int walletId, int messageType) {
        this.accessToken = accessToken;
        this.titleOrSerialNumber = title;
        this.msgText = body;
        this.encodedPhoto = photo;
        this.walletId = walletId;
        this.messageType = messageType;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject postDataJsonObject = new JsonObject();
        postDataJsonObject.addProperty("type", messageType);
        postDataJsonObject.addProperty("title", titleOrSerialNumber);
        postDataJsonObject.addProperty("description", msgText);
        // The activity passes an empty string when there is no photo, so the attachment property
        // is always present.
        postDataJsonObject.addProperty("attachment", encodedPhoto);

        // The wallet id fills the %1$s slot; for example, 42 gives a path ending in
        // accounts/42/notification. The String response type matches BaseHttpAsyncTask<String>.
        return new BaseHttpAsyncTaskParameters(
                String.format(API_ENTRY_POINT, String.valueOf(walletId)),
                HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                postDataJsonObject.toString()
        );
    }

    private static final String API_ENTRY_POINT = "https://backend.example/wallet/v1/accounts/%1$s/notification";
}
