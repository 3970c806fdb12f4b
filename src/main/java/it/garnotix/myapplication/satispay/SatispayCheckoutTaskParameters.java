/*
 * Describes the Satispay checkout call as a POST whose JSON body carries the wallet, amount, phone
 * number and device uid, sent with default headers built from the access token, with the response
 * parsed as a SatispayCheckoutResponseDTO.
 */
package it.garnotix.myapplication.satispay;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.SatispayCheckoutResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class SatispayCheckoutTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String phoneNumber;
    private final String mobileUid;
    private final long walletId;
    private final long amountWithDecimalPlaces;

    /**
     * Package-private, so only the satispay package builds these.
     */
    SatispayCheckoutTaskParameters(final String accessToken, final String phoneNumber, final String mobileUid, final long walletId, final long amountWithDecimalPlaces) {
        this.accessToken = accessToken;
        this.phoneNumber = phoneNumber;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
        this.amountWithDecimalPlaces = amountWithDecimalPlaces;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        final JsonObject jsonObject = new JsonObject();
        // The wallet id is sent under the key accountId; for walletId 7, amount 1250, phone p and
        // uid u the body is {"accountId":7,"amount":1250,"phoneNumber":"p","mobileUid":"u"}, since
        // Gson keeps insertion order.
        jsonObject.addProperty("accountId", walletId);
        jsonObject.addProperty("amount", amountWithDecimalPlaces);
        jsonObject.addProperty("phoneNumber", phoneNumber);
        jsonObject.addProperty("mobileUid", mobileUid);

        return new BaseHttpAsyncTaskParameters(
                "https://api.example/braintree/v1/satispay/checkout",
                HttpRequestMethod.POST,
                new TypeToken<SatispayCheckoutResponseDTO>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonObject.toString()
        );
    }
}
