/*
 * Supplies the request settings for fetching one wallet's recharge list: a GET to a path
 * containing the wallet id, default headers with locale built from the access token, and the
 * response type for parsing. The final constructor argument is null.
 */
package it.garnotix.myapplication.loyalty_card;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.LoyaltyRechargesListResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

import java.lang.reflect.Type;
import java.util.Map;

public class LoyaltyCardRechargesTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final int walletId;
    private final String accessToken;

    LoyaltyCardRechargesTaskParameters(int walletId, String accessToken) {
        this.walletId = walletId;
        this.accessToken = accessToken;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        // %s formats the int as its decimal text; for example, walletId 42 puts "42" in the
        // accounts segment of the path.
        String stringUrl = String.format("https://api.example/wallet/v5/accounts/%s/fidelity-card/recharges", walletId);
        HttpRequestMethod httpMethod = HttpRequestMethod.GET;
        // An anonymous TypeToken subclass captures the full type, so the response JSON is
        // deserialized into LoyaltyRechargesListResponseDTO.
        Type responseTypeToken = new TypeToken<LoyaltyRechargesListResponseDTO>() {}.getType();
        // The access token given to the constructor is passed straight into the header builder.
        Map<String, String> httpHeaders = NetworkUtils.createDefaultHeadersWithLocale(accessToken);

        return new BaseHttpAsyncTaskParameters(
                stringUrl,
                httpMethod,
                responseTypeToken,
                httpHeaders,
                null
        );
    }

}
