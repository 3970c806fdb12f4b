/*
 * Describes the POST that redeems a pending recharge for a wallet, with the reply parsed into
 * P2PDTO.
 */
package it.garnotix.myapplication.notifications.p2pbonus;

import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class P2PRedeemTaskParameters implements HttpAsyncTaskParametersBuilder {

    private String accessToken;
    private String walletId;
    private String rechargeId;

    public P2PRedeemTaskParameters(String accessToken, String walletId, String rechargeId) {

        this.accessToken = accessToken;
        this.walletId = walletId;
        this.rechargeId = rechargeId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {

        // Both ids go into the path by position, wallet first and recharge second, inserted as
        // given without URL encoding.
        String url = String.format("https://backend.example/wallet/v3/accounts/p2p/receive/%1$s/recharge/%2$s", walletId, rechargeId);

        // No request body is sent; the ids in the path and the token in the default headers are
        // all the server receives.
        return new BaseHttpAsyncTaskParameters(
                url,
                HttpRequestMethod.POST,
                new TypeToken<P2PDTO>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                null
        );
    }
}
