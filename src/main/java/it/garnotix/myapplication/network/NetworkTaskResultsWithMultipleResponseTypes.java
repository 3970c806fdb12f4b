/*
 * Carries what doInBackground returns. It holds an exception alone for failures before a status is
 * known, a status code with an exception for failures after it, or a status code with the mapped
 * body. The status code is null only in the first case.
 */
package it.garnotix.myapplication.network;

public class NetworkTaskResultsWithMultipleResponseTypes<Results> {
    private Exception exception;
    private Integer httpStatusCode;
    private Results results;

    public NetworkTaskResultsWithMultipleResponseTypes(Exception e) {
        this.exception = e;
    }

    public NetworkTaskResultsWithMultipleResponseTypes(int httpStatusCode, Exception e) {
        this.exception = e;
        this.httpStatusCode = httpStatusCode;
    }

    public NetworkTaskResultsWithMultipleResponseTypes(int httpStatusCode, Results results) {
        this.results = results;
        this.httpStatusCode = httpStatusCode;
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
