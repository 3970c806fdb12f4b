package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class GetStripeClientSecretTask extends BaseHttpAsyncTask<GetStripeClientSecretResponseDTO> {

    /**
     * Kept to hand back with the result, since the payment is confirmed with this method.
     */
    private final String paymentMethodId;

    public GetStripeClientSecretTask(Context context, String paymentMethodId) {
        super(context);
        this.paymentMethodId = paymentMethodId;
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<GetStripeClientSecretResponseDTO> result) {
        super.onPostExecute(result);

        if (!(getContextWeakReference().get() instanceof GetStripeClientSecretTaskCallback)) {
            return;
        }
        GetStripeClientSecretTaskCallback callback =
                (GetStripeClientSecretTaskCallback) getContextWeakReference().get();

        if (result.getResults() != null) {
            callback.getPaymentIntentSuccess(result.getResults(), paymentMethodId);
        } else if (result.getHttpStatusCode() != null) {
            callback.getPaymentIntentStatusCode(result.getHttpStatusCode());
        } else if (result.getException() != null) {
            callback.getPaymentIntentException(result.getException());
        }
    }
}
