/*
 * Describes a GET request for the payment types of an account, parsed into a
 * PaymentMethodsResponseDTO. It uses the default headers built from the access token, without the
 * locale variant that the fidelity-card and monthly-summary requests use. No further argument is
 * supplied beyond the headers.
 */
package it.garnotix.myapplication.summary;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.PaymentMethodsResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class PaymentMethodsListTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final int accountId;

    PaymentMethodsListTaskParameters(String accessToken, int accountId) {
        this.accessToken = accessToken;
        this.accountId = accountId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.wallet-service.example/braintree/v2/payment/type/%s", String.valueOf(accountId)),
                HttpRequestMethod.GET,
                new TypeToken<PaymentMethodsResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeaders(accessToken),
                null);
    }

}
