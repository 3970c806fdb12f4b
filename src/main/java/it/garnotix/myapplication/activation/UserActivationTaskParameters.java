/*
 * Builds the request description for account activation. It is a POST of a JSON body to the
 * accounts endpoint, with default headers carrying the access token and locale, and a table
 * telling the base task how to parse the answer for each status code. The inputs are fixed at
 * construction. The body is rebuilt on every call to getHttpAsyncTaskParameters, so the mobile and
 * app details are produced from the preferences at the time of that call.
 */
package it.garnotix.myapplication.activation;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParametersWithMultipleResponseTypes;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilderWithMultipleResponseTypes;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

public class UserActivationTaskParameters implements HttpAsyncTaskParametersBuilderWithMultipleResponseTypes {
    private final String accessToken;
    private final String merchantId;
    private final String locationCode;
    private final String machineId;
    private final String policyMask;
    private final SharedPreferences preferences;

    public UserActivationTaskParameters(String accessToken, String merchantId, String locationId, String machineId, String policyMask, SharedPreferences preferences) {

        this.accessToken = accessToken;
        this.merchantId = merchantId;
        // The constructor argument is named locationId but is stored, and sent, under the key
        // locationCode.
        this.locationCode = locationId;
        this.machineId = machineId;
        this.policyMask = policyMask;
        this.preferences = preferences;
    }


    @Override
    public BaseHttpAsyncTaskParametersWithMultipleResponseTypes getHttpAsyncTaskParameters() {
        JsonObject jsonObjectBody = new JsonObject();
        jsonObjectBody.addProperty("merchantId", merchantId);
        jsonObjectBody.addProperty("locationCode", locationCode);
        jsonObjectBody.addProperty("policyMask", policyMask);
        jsonObjectBody.addProperty("machineId", machineId);
        // These two are nested objects built from the stored preferences; the four fields above
        // are plain string properties.
        jsonObjectBody.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
        jsonObjectBody.add("appDetails", Util.createAppDetailsObjectNode(preferences));

        // Keys are HTTP status codes: 200 and 201 are both read as
        // ActivationResponseWithRechargeListDTO, while 409 Conflict is read as a plain String.
        SparseArray<Type> expectedAnswerTypeAccordingToReturnedHttpStatusCode = new SparseArray<>();
        expectedAnswerTypeAccordingToReturnedHttpStatusCode.put(HttpURLConnection.HTTP_OK, new TypeToken<ActivationResponseWithRechargeListDTO>() {
        }.getType());
        expectedAnswerTypeAccordingToReturnedHttpStatusCode.put(HttpURLConnection.HTTP_CREATED, new TypeToken<ActivationResponseWithRechargeListDTO>() {
        }.getType());
        expectedAnswerTypeAccordingToReturnedHttpStatusCode.put(HttpURLConnection.HTTP_CONFLICT, new TypeToken<String>() {
        }.getType());

        // Each call returns a new parameters object with a freshly serialized body.
        return new BaseHttpAsyncTaskParametersWithMultipleResponseTypes(
                "https://api.example/wallet/v5/accounts",
                HttpRequestMethod.POST,
                expectedAnswerTypeAccordingToReturnedHttpStatusCode,
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonObjectBody.toString());


    }

}
