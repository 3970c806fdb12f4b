/*
 * Builds the POST request that sends a recharge QR code's uuid for a wallet. The body carries the
 * code's uuid and the device's mobileUid, the path carries the wallet id, and the headers come
 * from the access token passed in. All values are fixed at construction, so the token used is the
 * one QrCodeActivity read in onCreate.
 */
package it.garnotix.myapplication.qrcode;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;

public class QrCodeRechargeTaskParameters implements HttpAsyncTaskParametersBuilder {

    private int walletId;
    private String accessToken;
    private String qrCodeUUID;
    private String mobileUUID;

    QrCodeRechargeTaskParameters(String accessToken, String qrCodeUUID, String mobileUUID, int walletId) {
        this.accessToken = accessToken;
        this.qrCodeUUID = qrCodeUUID;
        this.mobileUUID = mobileUUID;
        this.walletId = walletId;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        JsonObject postObj = new JsonObject();
        // A uuid of abc and a mobile id of m1 serialise to {"uuid":"abc","mobileUid":"m1"}.
        postObj.addProperty("uuid", qrCodeUUID);
        postObj.addProperty("mobileUid", mobileUUID);

        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.vendor.example/wallet/v3/accounts/%s/qrCode", String.valueOf(walletId)),
                HttpRequestMethod.POST,
                new TypeToken<String>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                postObj.toString()
        );
    }
}
