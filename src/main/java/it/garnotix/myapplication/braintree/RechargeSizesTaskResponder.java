/*
 * Callbacks RechargeSizesTask uses to hand back its outcome. At most one of them is called per
 * run.
 */
package it.garnotix.myapplication.braintree;

import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;

public interface RechargeSizesTaskResponder {

    void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO rechargeSizesResponseDTO);
    void rechargeSizesTaskException(Exception exception);
    void rechargeSizesTaskStatusCode(int statusCode);
}
