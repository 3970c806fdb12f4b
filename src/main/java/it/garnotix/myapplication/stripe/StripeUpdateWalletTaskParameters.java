package it.garnotix.myapplication.stripe;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Constants;

/**
 * POSTs the payment status so that the backend credits the wallet; the response is read as a
 * String and parsed by the callback.
 */
public class StripeUpdateWalletTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final String paymentId;
    private final String paymentStatus;
    private final String mobileUid;
    private final int walletId;

    public StripeUpdateWalletTaskParameters(String accessToken, String paymentId, String paymentStatus, String mobileUid, int walletId) {
        this.accessToken = accessToken;
        this.paymentId = paymentId;
        this.paymentStatus = paymentStatus;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("accountId", walletId);
        jsonObject.addProperty("paymentId", paymentId);
        jsonObject.addProperty("status", paymentStatus);
        jsonObject.addProperty("mobileUid", mobileUid);

        return new BaseHttpAsyncTaskParameters(
                Constants.STRIPE_UPDATE_WALLET,
                HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonObject.toString());
    }
}
