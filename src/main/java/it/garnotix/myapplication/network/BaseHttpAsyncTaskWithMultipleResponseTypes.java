/*
 * Sends one HTTP request described by the single builder passed to doInBackground, and returns a
 * holder with the status code and either a mapped body or an exception. The steps run in order:
 * check the argument count, build the parameters, open and set up the connection, write an
 * optional body, read the status, and read the success or error stream as text. The status code
 * then picks a target type from the response-type map. A String type keeps the raw text, and any
 * other type is parsed by Gson. Failures come back inside the result instead of being thrown.
 */
package it.garnotix.myapplication.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;

public class BaseHttpAsyncTaskWithMultipleResponseTypes<Results> extends AsyncTaskWithContextAndMultipleResponseTypes<Results> {

    public BaseHttpAsyncTaskWithMultipleResponseTypes(Context context) {
        super(context);
    }


    @Override
    protected NetworkTaskResultsWithMultipleResponseTypes<Results> doInBackground(HttpAsyncTaskParametersBuilderWithMultipleResponseTypes... params) {
        int responseCode = 0;
        Results mappedResponse = null;


        // Exactly one builder is accepted. Zero or several give a WrongArgsNumberException whose
        // message holds the count, for example "2 args were passed to doInBackground()".
        if (params.length != 1) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(new WrongArgsNumberException(params.length));
        }

        BaseHttpAsyncTaskParametersWithMultipleResponseTypes httpAsyncTaskParameters;
        try {
            httpAsyncTaskParameters = params[0].getHttpAsyncTaskParameters();
        } catch (Exception e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
        }

        HttpURLConnection myConnection;
        try {
            // A malformed URL, a failed open or a rejected method name ends the task here, before
            // any network traffic.
            URL url = new URL(httpAsyncTaskParameters.getUrl());
            myConnection = (HttpURLConnection) url.openConnection();
            myConnection.setRequestMethod(httpAsyncTaskParameters.getRequestMethod().toString());
        } catch (Exception e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
        }

        myConnection.setDoInput(true);
        // Both timeouts are 10000 ms, so a silent server fails after about ten seconds at connect
        // or at read.
        myConnection.setReadTimeout(10000);
        myConnection.setConnectTimeout(10000);

        if (httpAsyncTaskParameters.getHeaders() != null) {
            for (Map.Entry<String, String> entry : httpAsyncTaskParameters.getHeaders().entrySet()) {
                myConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if (httpAsyncTaskParameters.getRequestBody() != null) {
            myConnection.setDoOutput(true);
            // Fixed-length mode needs the byte count, not the character count. getBytes() and the
            // OutputStreamWriter both use the platform default charset, so the declared length
            // matches what is written, e.g. "é" counts as 2 bytes in UTF-8.
            myConnection.setFixedLengthStreamingMode(httpAsyncTaskParameters.getRequestBody().getBytes().length);
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(myConnection.getOutputStream());
                outputStreamWriter.write(httpAsyncTaskParameters.getRequestBody());
                outputStreamWriter.flush();
            } catch (UnknownHostException e) {
                myConnection.disconnect();
                return new NetworkTaskResultsWithMultipleResponseTypes<>(new ConnectionFailedException());
            } catch (Exception e) {
                myConnection.disconnect();
                return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
            }
        }

        boolean apiResponseReceivedSuccessfully;
        try {
            myConnection.connect();
            responseCode = myConnection.getResponseCode();
            // Only 2xx counts as success: 204 reads the input stream, while 404 reads the error
            // stream.
            apiResponseReceivedSuccessfully = responseCode >= 200 && responseCode <= 299;
        } catch (SocketTimeoutException e) {
            myConnection.disconnect();
            return new NetworkTaskResultsWithMultipleResponseTypes<>(new ConnectionFailedException());
        } catch (IOException e) {
            myConnection.disconnect();
            return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
        }


        String jsonReceived;
        // getErrorStream() can return null when there is no error body, and requireNonNull turns
        // that into an exception returned with the status code. The finally block disconnects on
        // every path from here on.
        try (InputStream networkInputStream = apiResponseReceivedSuccessfully ? myConnection.getInputStream() : myConnection.getErrorStream()) {
            jsonReceived = inputStreamToString(Objects.requireNonNull(networkInputStream));
        } catch (Exception e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(responseCode, e);
        } finally {
            myConnection.disconnect();
        }

        // The response-type map is keyed by status code. A code with no entry, such as an
        // unplanned 500, yields ResponseDTOClassNotFoundException together with that code.
        if (httpAsyncTaskParameters.getResponseTypes().get(responseCode) == null) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(responseCode, new ResponseDTOClassNotFoundException());
        }
        if (httpAsyncTaskParameters.getResponseTypes().get(responseCode).equals(new TypeToken<String>() {
        }.getType())) {
            try {
                mappedResponse = (Results) jsonReceived;
            } catch (Exception e) {
                return new NetworkTaskResultsWithMultipleResponseTypes<>(responseCode, e);
            }
        } else {
            try {
                // Each status can map to its own class, so a 200 and a 400 may parse into
                // different types. A Gson parse error is returned with the status code.
                mappedResponse = new Gson().fromJson(jsonReceived, httpAsyncTaskParameters.getResponseTypes().get(responseCode));
            } catch (Exception e) {
                return new NetworkTaskResultsWithMultipleResponseTypes<>(responseCode, e);
            }
        }

        return new NetworkTaskResultsWithMultipleResponseTypes<>(responseCode, mappedResponse);
    }

    @Override
    protected void onPostExecute(NetworkTaskResultsWithMultipleResponseTypes<Results> result) {
        super.onPostExecute(result);
    }

    /**
     * Reads line by line with the default charset and joins the lines with '\n', so "\r\n" endings
     * become "\n". The newline added after the last line is then removed, so "a\nb\n" comes back
     * as "a\nb", and an empty stream gives "".
     */
    private String inputStreamToString(InputStream networkInputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(networkInputStream));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line).append('\n');
        }
        // rimuove l'ultimo a capo aggiunto
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    private static class WrongArgsNumberException extends Exception {
        WrongArgsNumberException(int numberOfArgs) {
            super(numberOfArgs + " args were passed to doInBackground()");
        }
    }

    private static class ResponseDTOClassNotFoundException extends Exception {
    }

    public static class ConnectionFailedException extends Exception {
    }
}
