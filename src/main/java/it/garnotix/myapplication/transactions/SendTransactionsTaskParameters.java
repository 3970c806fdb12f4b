/*
 * Builds the HTTP request that uploads locally stored transactions for one wallet: a POST whose
 * JSON body holds device and app details plus one entry per transaction. The wallet supplies the
 * location and merchant ids and the account segment of the path. The user's name, surname and
 * email are read from SharedPreferences and copied into every entry. The request is authorized
 * with the stored access token, and the response type is declared as String, so the caller
 * receives the raw body.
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
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.Wallet;

import java.lang.reflect.Type;
import java.util.List;

public class SendTransactionsTaskParameters implements HttpAsyncTaskParametersBuilder
{
   private static final String LOG_TAG = "SendTransactionsParams";

   private final SharedPreferences preferences;
   private final List<Transazione> transactions;
   private final Wallet wallet;

   SendTransactionsTaskParameters(List<Transazione> transactions, SharedPreferences preferences, Wallet wallet)
   {
      this.preferences = preferences;
      this.transactions = transactions;
      this.wallet = wallet;

   }

   @Override
   public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters()
   {
      // These are boxed Longs, so a wallet without them yields JSON null for locationId and
      // merchantId in every entry, because Gson's addProperty stores a null Number as JsonNull.
      final Long locationCode = wallet.getLocationCode();
      final Long merchantId = wallet.getMerchantId();

      JsonObject jsonObjectRoot = new JsonObject();
      JsonObject mobileDetails = Util.createMobileDetailsObjectNode(preferences);
      JsonObject appDetails = Util.createAppDetailsObjectNode(preferences);

      jsonObjectRoot.add("mobileDetails", mobileDetails);
      jsonObjectRoot.add("appDetails", appDetails);

      JsonArray requestsJsonArray = new JsonArray();

      // With an empty list the request is still built, with an empty selfBlueRequests array, and
      // the profile lookups are skipped.
      if (!transactions.isEmpty())
      {
         // These are read once outside the loop because they are identical for every entry; a
         // missing key gives null, which becomes JSON null in the body.
         String name = preferences.getString("firstName", null);
         String surname = preferences.getString("lastName", null);
         String email = preferences.getString("email", null);

         for (Transazione tempTransaction : transactions)
         {
            JsonObject singleRequestJson = new JsonObject();
            singleRequestJson.addProperty("mobileTransactionId", tempTransaction.getId());
            singleRequestJson.addProperty("mobileBalance", tempTransaction.getBalance());
            singleRequestJson.addProperty("devicePacket", tempTransaction.getPacket());
            singleRequestJson.addProperty("mobileTimestampCreated", tempTransaction.getTimestamp());
            singleRequestJson.addProperty("accountId", tempTransaction.getAccountId());
            singleRequestJson.addProperty("name", name);
            singleRequestJson.addProperty("surname", surname);
            singleRequestJson.addProperty("email", email);
            singleRequestJson.addProperty("locationId", locationCode);
            singleRequestJson.addProperty("merchantId", merchantId);

            requestsJsonArray.add(singleRequestJson);
         }
      }

      // The array is added even when empty, so the body always contains the selfBlueRequests key.
      jsonObjectRoot.add("selfBlueRequests", requestsJsonArray);

      String transactionsToSend = jsonObjectRoot.toString();
      // String.valueOf puts the wallet id in decimal form, so a wallet id of 42 gives an account
      // segment of 42.
      String path = String.format("https://vending.walletservice.example/wallet/v5/accounts/%s/requests", String.valueOf(wallet.getId()));

      Log.d(LOG_TAG, "transactionsToSend: " + transactionsToSend + " on path: " + path);

      String accessToken = Util.getStoredAccessToken(preferences);
      // The anonymous TypeToken subclass captures String as the type the network layer should
      // produce from the response.
      Type type = new TypeToken<String>()
      {
      }.getType();

      return new BaseHttpAsyncTaskParameters(path, HttpRequestMethod.POST, type, NetworkUtils.createDefaultHeadersWithLocale(accessToken), transactionsToSend);
   }

}
