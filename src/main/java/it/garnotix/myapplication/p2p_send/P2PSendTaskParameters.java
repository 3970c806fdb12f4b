/*
 * Builds the POST request for sending credit to another user. The amount string is scaled to the
 * wallet's minor units and sent as a JSON body with the receiver email and message, to a path
 * carrying the wallet id. The reply JSON is parsed into P2PDTO.
 */
package it.garnotix.myapplication.p2p_send;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.self_db.model.Wallet;

public class P2PSendTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String accessToken;
    private final String receiverMailAddress;
    private final String message;

    /**
     * Decimal amount as typed, in major units; Double.valueOf throws NumberFormatException if it
     * is not numeric.
     */
    private final String amountToSend;

    /**
     * Supplies the decimal places for scaling the amount and the id placed in the path.
     */
    private final Wallet wallet;

    P2PSendTaskParameters(String accessToken, String amountToSend,String receiverMailAddress,String message, Wallet wallet) {
        this.accessToken = accessToken;

        this.amountToSend = amountToSend;
        this.receiverMailAddress = receiverMailAddress;
        this.message = message;

        this.wallet = wallet;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {

        // Importo convertito in unità minime secondo le cifre decimali del wallet
        double amountInMinorUnits = Double.valueOf(amountToSend) * (Math.pow(10, wallet.getDecimalPlaces()));

        JsonObject bodyJSONObject = new JsonObject();

        // Math.round turns the scaled double into a long, absorbing binary error; for example
        // "5.5" with 2 decimal places gives 5.5 × 100 = 550.0, sent as 550.
        bodyJSONObject.addProperty("amount", Math.round(amountInMinorUnits));
        bodyJSONObject.addProperty("email", receiverMailAddress);
        bodyJSONObject.addProperty("text", message);

        // The wallet id is the only path parameter; the receiver is identified by the email in the
        // body.
        String requestUrl = String.format("https://backend.example/wallet/v3/accounts/p2p/send/%s", String.valueOf(wallet.getId()));

        // Headers carry the access token and locale; the JSON string is the request body.
        return new BaseHttpAsyncTaskParameters(
                requestUrl,
                HttpRequestMethod.POST,
                new TypeToken<P2PDTO>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                bodyJSONObject.toString()
        );
    }
}
