/*
 * Builds the POST request that uploads one wallet's backup access packets. The JSON body holds
 * mobile and app details plus one request object per backup entry. The request goes to a path that
 * ends with the wallet id and carries the stored access token in its headers. All values are read
 * at build time from the preferences and wallet given to the constructor. The manager creates this
 * builder only with a non-empty backup array.
 */
package it.garnotix.myapplication.transactions;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.model.Wallet;

public class SendBackupTransactionsTaskParameters implements HttpAsyncTaskParametersBuilder{

    private static final String LOG_TAG = "SendBackupTransParams";

    private final SharedPreferences preferences;
    /**
     * Backup entries to upload; each one becomes one element of the selfBlueRequests array. The
     * array must be non-null, because the loop below iterates it directly.
     */
    private final CachedTransactionDTO[] backupTransactions;
    private final Wallet wallet;

    SendBackupTransactionsTaskParameters(CachedTransactionDTO[] backupTransactions,
                                         SharedPreferences preferences,
                                         Wallet wallet){
        this.preferences = preferences;
        this.backupTransactions = backupTransactions;
        this.wallet = wallet;
    }

    @Override
    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {

        JsonObject jsonNode = new JsonObject();

        // Mobile details
        JsonObject mobileDetailsObjectNode = Util.createMobileDetailsObjectNode(preferences);
        jsonNode.add("mobileDetails", mobileDetailsObjectNode);

        // App details
        JsonObject appDetailsObjectNode = Util.createAppDetailsObjectNode(preferences);
        jsonNode.add("appDetails", appDetailsObjectNode);

        // Array delle transactions
        JsonArray selfBlueRequests = new JsonArray();

        // Transactions details
        String firstName = preferences.getString("firstName",null);
        String lastName = preferences.getString("lastName", null);
        String email = preferences.getString("email", null);

        // Ciclo sulle transactions
        for (CachedTransactionDTO backup: backupTransactions){
            JsonObject transactionObjectNode = new JsonObject();
            // Backup entries always send 0 as their mobile transaction id.
            transactionObjectNode.addProperty("mobileTransactionId", 0);
            transactionObjectNode.addProperty("mobileBalance", wallet.getBalance());
            transactionObjectNode.addProperty("devicePacket", backup.getAccessPacket());
            transactionObjectNode.addProperty("mobileTimestampCreated", backup.getTimeStamp());
            transactionObjectNode.addProperty("accountId", wallet.getId());
            transactionObjectNode.addProperty("name", firstName);
            transactionObjectNode.addProperty("surname", lastName);
            transactionObjectNode.addProperty("email", email);
            transactionObjectNode.addProperty("locationId", wallet.getLocationCode());
            transactionObjectNode.addProperty("merchantId", wallet.getMerchantId());
            selfBlueRequests.add(transactionObjectNode);
        }

        // Array to JsonNode
        jsonNode.add("selfBlueRequests",selfBlueRequests);

        // String to send
        String transactionsToSend = jsonNode.toString();
        // The wallet id is appended as the last path segment, so each request targets exactly one
        // account.
        String path = String.format("https://api.vending-service.example/wallet/v3/accounts/transactions/recovery/%s", String.valueOf(wallet.getId()));
        Log.d(LOG_TAG,"transactionsToSend: " + transactionsToSend + " on path: " + path);

        String accessToken = Util.getStoredAccessToken(preferences);

        // POST with the serialized JSON as the body; the response is typed as a raw String, which
        // the manager later maps with Gson.
        return new BaseHttpAsyncTaskParameters(
                path,
                HttpRequestMethod.POST,
                new TypeToken<String>(){}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                transactionsToSend);
    }
}
