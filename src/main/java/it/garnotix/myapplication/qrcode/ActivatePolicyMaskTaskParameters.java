/*
 * Builds the POST request that sends a scanned policy code to the wallet's policy/qrcode endpoint.
 * The access token is read from preferences only when getHttpAsyncTaskParameters is called, not at
 * construction, so a token stored in between is picked up. The body combines device and app detail
 * nodes, also built from preferences, with the scanned string under encryptedPolicy. The TypeToken
 * passed along names ActivatePolicyMaskResponseDTO as the expected response type that
 * ActivatePolicyMaskTask later receives.
 */
package it.garnotix.myapplication.qrcode;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;

class ActivatePolicyMaskTaskParameters implements HttpAsyncTaskParametersBuilder {

    private int walletId;
    private String qrCodeScanRecord;
    private SharedPreferences preferences;

    ActivatePolicyMaskTaskParameters(SharedPreferences preferences, String qrCodeScanRecord, int walletId) {
        this.qrCodeScanRecord = qrCodeScanRecord;
        this.walletId = walletId;
        this.preferences = preferences;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        String accessToken = Util.getStoredAccessToken(preferences);

        JsonObject requestBody = new JsonObject();
        requestBody.add("mobileDetails", Util.createMobileDetailsObjectNode(preferences));
        requestBody.add("appDetails", Util.createAppDetailsObjectNode(preferences));
        // QrCodeActivity passes the policy mask taken from the decoded QR payload here, not the
        // raw scan text.
        requestBody.addProperty("encryptedPolicy", qrCodeScanRecord);

        // A walletId of 42 fills the %s, so the path ends in accounts/42/policy/qrcode.
        return new BaseHttpAsyncTaskParameters(
                String.format("https://api.vendor.example/wallet/v3/accounts/%s/policy/qrcode", String.valueOf(walletId)),
                HttpRequestMethod.POST,
                new TypeToken<ActivatePolicyMaskResponseDTO>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                requestBody.toString()
        );
    }
}
