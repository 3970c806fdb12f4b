/*
 * Holds the access token, Firebase registration token and user id, and converts them into the POST
 * request that registers the token. The body is JSON with userId and registrationToken, and the
 * default headers are built from the access token.
 */
package it.garnotix.myapplication.firebase;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class SendFirebaseTokenTaskParameters implements HttpAsyncTaskParametersBuilder {

	private String accessToken;
	private String firebaseToken;
	private long userId;

	public SendFirebaseTokenTaskParameters(String accessToken, String firebaseToken, long userId){
		this.accessToken = accessToken;
		this.firebaseToken = firebaseToken;
		this.userId = userId;
	}

	@Override
	public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
		// Declares the expected result as String, matching the NetworkTaskResult<String> that
		// SendFirebaseTokenTask reads.
		Type type = new TypeToken<String>() {}.getType();
		String url = "https://api.vendor.example/wallet/v1/accounts/notification/token";

		JsonObject jsonObject = new JsonObject();
		// addProperty with a long writes userId as a JSON number, not a string.
		jsonObject.addProperty("userId", userId);
		jsonObject.addProperty("registrationToken", firebaseToken);

		Map<String, String> headers = NetworkUtils.createDefaultHeadersWithLocale(accessToken);

		HttpRequestMethod methodType = HttpRequestMethod.POST;
		String body = jsonObject.toString();

		return new BaseHttpAsyncTaskParameters(url, methodType, type, headers, body);
	}
}
