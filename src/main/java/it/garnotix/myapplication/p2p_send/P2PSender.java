/*
 * Callbacks through which P2PSendTask reports one outcome of a send to the activity.
 */
package it.garnotix.myapplication.p2p_send;

import it.garnotix.myapplication.dto.P2PDTO;

public interface P2PSender {
    void taskFailedWithException(Exception exception);

    void connectionFailedWithHttpStatusCode(int code);

    void taskFailedWithError(P2PDTO results);

    void P2PSendTaskCompletedWithResult(P2PDTO results);
}
