package it.garnotix.myapplication.stripe;

import it.garnotix.myapplication.dto.GetStripeClientSecretResponseDTO;

/**
 * Implemented by the context that started GetStripeClientSecretTask; the payment method id comes
 * back with the result.
 */
public interface GetStripeClientSecretTaskCallback {
    void getPaymentIntentSuccess(GetStripeClientSecretResponseDTO response, String paymentMethodId);
    void getPaymentIntentStatusCode(int httpStatusCode);
    void getPaymentIntentException(Exception exception);
}
