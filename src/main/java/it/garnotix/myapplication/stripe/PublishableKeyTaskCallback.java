package it.garnotix.myapplication.stripe;

import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;

/**
 * Implemented by the context that started PublishableKeyTask; exactly one method is called per
 * result.
 */
public interface PublishableKeyTaskCallback {
    void publishableKeyTaskSuccess(PublishableKeyResponseDTO response);
    void publishableKeyTaskFailedWithHttpStatusCode(int httpStatusCode);
    void publishableKeyTaskFailedWithException(Exception exception);
}
