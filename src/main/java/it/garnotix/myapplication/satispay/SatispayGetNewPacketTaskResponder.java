/*
 * Callbacks for SatispayGetNewPacketTask: start, String body with the original parameters and
 * attempt count, HTTP status code, or exception.
 */
package it.garnotix.myapplication.satispay;

public interface SatispayGetNewPacketTaskResponder {
    void satispayGetNewPacketStarted();
    void satispayGetNewPacketExecuted(
            String result,
            SatispayGetNewPacketTaskParameters parameters,
            int attemptsMade);
    void satispayGetNewPacketStatusCode(int httpStatusCode);
    void satispayGetNewPacketException(final Exception exception);
}
