package it.garnotix.myapplication.stripe;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Constants;

/**
 * POSTs the chosen card and amount (whole units) so that the backend creates the PaymentIntent.
 */
public class GetStripeClientSecretTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final String mobileUid;
    private final String paymentMethodId;
    private final int walletId;
    private final int amount;

    public GetStripeClientSecretTaskParameters(String accessToken, String mobileUid, String paymentMethodId, int walletId, int amount) {
        this.accessToken = accessToken;
        this.mobileUid = mobileUid;
        this.paymentMethodId = paymentMethodId;
        this.walletId = walletId;
        this.amount = amount;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("accountId", walletId);
        jsonObject.addProperty("amount", amount);
        jsonObject.addProperty("paymentMethodId", paymentMethodId);
        jsonObject.addProperty("mobileUid", mobileUid);

        return new BaseHttpAsyncTaskParameters(
                Constants.STRIPE_GET_PAYMENT_INTENT,
                HttpRequestMethod.POST,
                new TypeToken<GetStripeClientSecretResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonObject.toString());
    }
}
