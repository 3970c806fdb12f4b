/*
 * Describes a GET request for a wallet's account activity, parsed into a
 * GetMonthlySummaryTaskResponseDTO. It sends the default headers built from the access token
 * together with the locale. Only the wallet id and token vary between requests.
 */
package it.garnotix.myapplication.transactions;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.GetMonthlySummaryTaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class GetMonthlySummaryTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final long walletId;

    GetMonthlySummaryTaskParameters(String accessToken, long walletId) {
        this.accessToken = accessToken;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-service.example/wallet/v1/accounts/activity/%s", String.valueOf(walletId)),
                HttpRequestMethod.GET,
                new TypeToken<GetMonthlySummaryTaskResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null);
    }

}
