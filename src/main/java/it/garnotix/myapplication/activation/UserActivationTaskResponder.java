/*
 * Callbacks for the activation task: success with status code, parsed body and prior wallet, or
 * failure with or without a status code.
 */
package it.garnotix.myapplication.activation;

import it.garnotix.self_db.model.Wallet;

public interface UserActivationTaskResponder {

    void userActivationTaskCompletedWithResponse(int statusCode, Object responseObject, Wallet wallet);

    void activationTaskFailedWithHttpStatusCode(int statusCode, Exception exception);

    void activationTaskFailedWithException(Exception exception);
}
