/*
 * Request description read by BaseHttpAsyncTask: URL, method, optional headers and body, and the
 * Type the response body should become. It is its own builder, since getHttpAsyncTaskParameters
 * returns the same instance, so it can be passed straight to the task.
 */
package it.garnotix.myapplication.network;

import java.lang.reflect.Type;
import java.util.Map;

public class BaseHttpAsyncTaskParameters implements HttpAsyncTaskParametersBuilder {

    private final String url;
    private final HttpRequestMethod requestMethod;
    private final String requestBody;
    private final Map<String, String> headers;
    /**
     * The task compares this against String's Type, and any other Type sends the body through
     * Gson.
     */
    private final Type responseType;

    public BaseHttpAsyncTaskParameters(String url, HttpRequestMethod requestMethod,
                                       Type responseType, Map<String, String> headers,
                                       String requestBody) {
        this.url = url;
        this.requestBody = requestBody;
        this.requestMethod = requestMethod;
        this.headers = headers;
        this.responseType = responseType;
    }

    public String getUrl() {
        return url;
    }

    public HttpRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Type getResponseType() {
        return responseType;
    }

    public BaseHttpAsyncTaskParameters getHttpAsyncTaskParameters() {
        return this;
    }
}
