/*
 * Request description for tasks that accept several response types, holding URL, method, headers,
 * body and a SparseArray of Types keyed by int. Like the single-type parameters, it serves as its
 * own builder by returning itself, but its fields are not final and the headers must be a HashMap.
 */
package it.garnotix.myapplication.network;

import android.util.SparseArray;

import java.lang.reflect.Type;
import java.util.HashMap;

public class BaseHttpAsyncTaskParametersWithMultipleResponseTypes implements
        HttpAsyncTaskParametersBuilderWithMultipleResponseTypes {

    private String url;
    private HttpRequestMethod requestMethod;
    private String requestBody;
    private HashMap<String, String> headers;
    /**
     * SparseArray maps int keys to Types without boxing the keys; which key selects which Type is
     * up to the task that reads it.
     */
    private SparseArray<Type> responseTypes;

    public BaseHttpAsyncTaskParametersWithMultipleResponseTypes(String url,
                                                                HttpRequestMethod requestMethod,
                                                                SparseArray<Type> responseTypes,
                                                                HashMap<String, String> headers,
                                                                String requestBody) {
        this.url = url;
        this.requestBody = requestBody;
        this.requestMethod = requestMethod;
        this.headers = headers;
        this.responseTypes = responseTypes;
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

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public SparseArray<Type> getResponseTypes() {
        return responseTypes;
    }

    public BaseHttpAsyncTaskParametersWithMultipleResponseTypes getHttpAsyncTaskParameters() {
        return this;
    }
}
