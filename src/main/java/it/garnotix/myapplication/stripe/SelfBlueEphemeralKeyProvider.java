package it.garnotix.myapplication.stripe;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import it.garnotix.myapplication.dto.EphemeralKeyResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.BaseHttpAsyncTaskParameters;
import it.garnotix.myapplication.network.HttpRequestMethod;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.myapplication.network.NetworkUtils;

/**
 * Gets the Stripe customer's ephemeral keys from the backend; the wallet id stands for the
 * customer. The key JSON goes to the SDK as returned.
 */
public class SelfBlueEphemeralKeyProvider implements EphemeralKeyProvider {

    private static final String LOG_TAG = "SelfBlueEphKeyProvider";
    private static final String EPHEMERAL_KEY_URL = "https://api.wallet-backend.example/braintree/v1/stripe/ephemeral-key";

    private final int customerId;
    private final String accessToken;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private EphemeralKeyTask runningTask = null;

    public SelfBlueEphemeralKeyProvider(int customerId, String accessToken) {
        this.customerId = customerId;
        this.accessToken = accessToken;
    }

    @Override
    public void createEphemeralKey(@NonNull String apiVersion, @NonNull EphemeralKeyUpdateListener keyUpdateListener) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("accountId", customerId);
        jsonObject.addProperty("apiVersion", apiVersion);

        BaseHttpAsyncTaskParameters parameters = new BaseHttpAsyncTaskParameters(
                EPHEMERAL_KEY_URL,
                HttpRequestMethod.POST,
                new TypeToken<EphemeralKeyResponseDTO>() {}.getType(),
                NetworkUtils.createDefaultHeadersWithLocale(accessToken),
                jsonObject.toString());

        // The SDK may ask from any thread; the task is started on the main looper.
        uiHandler.post(() -> {
            runningTask = new EphemeralKeyTask(keyUpdateListener);
            runningTask.execute(parameters);
        });
    }

    /**
     * Stops a request still running; its listener is then never called.
     */
    public void destroy() {
        uiHandler.removeCallbacksAndMessages(null);
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
    }

    private static class EphemeralKeyTask extends BaseHttpAsyncTask<EphemeralKeyResponseDTO> {

        private final EphemeralKeyUpdateListener listener;

        EphemeralKeyTask(EphemeralKeyUpdateListener listener) {
            super(null);
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(NetworkTaskResult<EphemeralKeyResponseDTO> result) {
            super.onPostExecute(result);
            EphemeralKeyResponseDTO response = result.getResults();
            if (response != null && "OK".equals(response.getStatus()) && response.getEk() != null) {
                listener.onKeyUpdate(response.getEk().toString());
            } else if (response != null) {
                Log.e(LOG_TAG, "Errore: status = " + response.getStatus() + ", error = " + response.getError());
                listener.onKeyUpdateFailure(response.getError() == null ? 0 : response.getError(),
                        "status = " + response.getStatus());
            } else if (result.getHttpStatusCode() != null) {
                Log.e(LOG_TAG, "Errore: http status code " + result.getHttpStatusCode());
                listener.onKeyUpdateFailure(result.getHttpStatusCode(), "http status code " + result.getHttpStatusCode());
            } else {
                String message = result.getException() == null ? "no response" : String.valueOf(result.getException().getMessage());
                Log.e(LOG_TAG, "Errore: " + message);
                listener.onKeyUpdateFailure(0, message);
            }
        }
    }
}
