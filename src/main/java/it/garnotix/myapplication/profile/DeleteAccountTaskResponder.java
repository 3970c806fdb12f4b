/*
 * Callbacks through which DeleteAccountTask reports data, an HTTP status code, or an exception to
 * its context.
 */
package it.garnotix.myapplication.profile;

import it.garnotix.myapplication.dto.DeleteAccountResponseDTO;

public interface DeleteAccountTaskResponder {

    void deleteAccountTaskExecuted(DeleteAccountResponseDTO deleteAccountResponseDTO);

    void deleteAccountTaskStatusCode(int statusCode);

    void deleteAccountTaskException(Exception exception);
}
