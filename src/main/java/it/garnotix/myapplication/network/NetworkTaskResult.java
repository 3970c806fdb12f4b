/*
 * Holds a network task outcome. Each constructor sets only one of exception, status code or
 * results and leaves the other two null, so callers check which getter returns a value. The
 * exception field is protected, so subclasses can set it alongside another value.
 */
package it.garnotix.myapplication.network;

public class NetworkTaskResult<Results> {
    protected Exception exception;
    private Integer httpStatusCode;
    private Results results;

    public NetworkTaskResult(Exception e) {
        this.exception = e;
    }

    public NetworkTaskResult(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public NetworkTaskResult(Results results) {
        this.results = results;
    }

    public Exception getException() {
        return exception;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public Results getResults() {
        return results;
    }
}
