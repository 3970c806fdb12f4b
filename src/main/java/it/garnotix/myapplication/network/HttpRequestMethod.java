/*
 * Lists the HTTP methods a task can use. toString gives the exact verb that is passed to
 * setRequestMethod.
 */
package it.garnotix.myapplication.network;

public enum HttpRequestMethod {
    GET,
    POST,
    PUT,
    DELETE;
    @Override
    public String toString() {
        switch (this) {
            case GET: return "GET";
            case POST: return "POST";
            case PUT: return "PUT";
            case DELETE: return "DELETE";
            default: throw new RuntimeException("Errore: VALUE non gestito");
        }
    }
}
