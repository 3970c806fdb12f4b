/*
 * Describes the POST that asks the balance endpoint for a new packet. The body names the wallet,
 * the annotated charge id and the device, and the response is read as a plain String. The getters
 * give the wallet, charge and amount back to whoever receives the result.
 */
package it.garnotix.myapplication.satispay;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class SatispayGetNewPacketTaskParameters implements HttpAsyncTaskParametersBuilder {
    private final String accessToken;
    private final String mobileUid;
    private final String annotatedChargeId;
    private final long walletId;
    private final long amount;

    /**
     * Argument order is token, charge id, device uid, wallet id, amount, which differs from the
     * field order, so callers must not swap the two strings.
     */
    public SatispayGetNewPacketTaskParameters(final String accessToken, final String annotatedChargeId, final String mobileUid, final long walletId, final long amount) {
        this.accessToken = accessToken;
        this.annotatedChargeId = annotatedChargeId;
        this.mobileUid = mobileUid;
        this.walletId = walletId;
        this.amount = amount;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("accountId", walletId);
        jsonObject.addProperty("chargeId", annotatedChargeId);
        // amount is not part of the body; it is only kept for getAmount.
        jsonObject.addProperty("mobileUid", mobileUid);

        return new BaseHttpAsyncTaskParameters(
                "https://api.example/braintree/v3/satispay/balance",
                HttpRequestMethod.POST,
                new TypeToken<String>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonObject.toString()
        );
    }

    public long getWalletId() {
        return walletId;
    }

    public String getAnnotatedChargeId() {
        return annotatedChargeId;
    }

    public long getAmount() {
        return amount;
    }
}
