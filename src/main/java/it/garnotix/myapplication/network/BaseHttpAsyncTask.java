/*
 * Runs one HTTP request off the main thread with HttpURLConnection and turns every outcome into a
 * NetworkTaskResult: an exception, a non-success status code or the parsed body. doInBackground
 * reads a single parameters object, opens and configures the connection, writes the body if there
 * is one, reads the status and, only for 200 or 201, reads the body as text. That text is returned
 * as is when the expected type is String; otherwise Gson parses it into that type. Timeouts and
 * unknown hosts on the body write become ConnectionFailedException, a type distinct from other
 * failures.
 */
package it.garnotix.myapplication.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.util.AsyncTaskWithContext;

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

public class BaseHttpAsyncTask<Results> extends AsyncTaskWithContext<Results> {

    protected BaseHttpAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected NetworkTaskResult<Results> doInBackground(HttpAsyncTaskParametersBuilder... args) {
        // Exactly one builder is expected; zero or several yield a WrongArgsNumberException
        // carrying the count, returned rather than thrown.
        if (args.length != 1) {
            return new NetworkTaskResult<>(new WrongArgsNumberException(args.length));
        }
        BaseHttpAsyncTaskParameters parameters;
        try {
            // Building the parameters may itself fail, and that exception becomes the result.
            parameters = args[0].getHttpAsyncTaskParameters();
        } catch (Exception e) {
            return new NetworkTaskResult<>(e);
        }

        HttpURLConnection urlConnection;
        try {
            URL url = new URL(parameters.getUrl());
            // openConnection does not contact the server yet; a malformed URL or an unknown method
            // name fails here and is returned.
            urlConnection = (HttpURLConnection) (url.openConnection());
            urlConnection.setRequestMethod(parameters.getRequestMethod().toString());
        } catch (Exception e) {
            return new NetworkTaskResult<>(e);
        }

        urlConnection.setDoInput(true);
        // Both limits are 10000 ms; a connect or read that takes longer throws
        // SocketTimeoutException.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(10000);

        // Headers are optional, and a null map adds none.
        if (parameters.getHeaders() != null) {
            for (Map.Entry<String, String> header : parameters.getHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if (parameters.getRequestBody() != null) {
            urlConnection.setDoOutput(true);
            // The length is the body's byte count in the platform charset, the same charset the
            // writer below uses, so the declared and written lengths match; a body of "ciao"
            // declares 4 bytes.
            urlConnection.setFixedLengthStreamingMode(parameters.getRequestBody().getBytes().length);
            try {
                // Opening the output stream is what connects a request with a body, so an
                // unresolved host surfaces here as UnknownHostException.
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(parameters.getRequestBody());
                out.flush();
            } catch(UnknownHostException e) {
                urlConnection.disconnect();
                return new NetworkTaskResult<>(new ConnectionFailedException());
            } catch (Exception e) {
                urlConnection.disconnect();
                return new NetworkTaskResult<>(e);
            }
        }

        int responseCode;
        try {
            // For a request without a body this is the first contact with the server. A timeout
            // here or while waiting for the status becomes ConnectionFailedException, while other
            // I/O errors, an unknown host among them, are returned unchanged.
            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();
        } catch (SocketTimeoutException e) {
            urlConnection.disconnect();
            return new NetworkTaskResult<>(new ConnectionFailedException());
        } catch (IOException e) {
            urlConnection.disconnect();
            return new NetworkTaskResult<>(e);
        }

        String response;
        // Only 200 and 201 count as success; any other status, other 2xx codes included, is
        // returned as the bare code without reading the body.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            try (InputStream is = urlConnection.getInputStream()) {
                response = inputStreamToString(is);
            } catch (Exception e) {
                return new NetworkTaskResult<>(e);
            } finally {
                // Disconnects after both a successful read and a failed one.
                urlConnection.disconnect();
            }
        } else {
            urlConnection.disconnect();
            return new NetworkTaskResult<>(responseCode);
        }

        // An anonymous TypeToken subclass yields the Type for String to compare against.
        if (parameters.getResponseType().equals(new TypeToken<String>() {
        }.getType())) {
            try {
                // When String is expected, the raw text is handed over through an unchecked cast.
                @SuppressWarnings("unchecked") Results results = (Results) response;
                return new NetworkTaskResult<>(results);
            } catch (Exception e) {
                return new NetworkTaskResult<>(e);
            }
        } else {
            Results results;
            try {
                // Gson parses the text into the requested type, and malformed JSON ends up as the
                // returned exception.
                results = new Gson().fromJson(response, parameters.getResponseType());
            } catch (Exception e) {
                return new NetworkTaskResult<>(e);
            }
            return new NetworkTaskResult<>(results);
        }
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<Results> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
    }

    // Traduco InputStream di HttpURLConnection in String
    private String inputStreamToString(InputStream is) throws IOException {
        // Reads line by line, so both \r\n and \n endings come back as \n: lines "a" and "b" build
        // "a\nb\n", which the trim below turns into "a\nb".
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
        }

        // Tolgo l'ultimo '\n', se il contenuto non è vuoto
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Returned, not thrown, by doInBackground when the argument count is not one.
     */
    private static class WrongArgsNumberException extends Exception {
        WrongArgsNumberException(int argsNumber) {
            super(argsNumber + " args were passed to doInBackground()");
        }
    }

    /**
     * Public so callers can recognise timeouts and unresolved hosts in a result; it carries no
     * message.
     */
    public static class ConnectionFailedException extends Exception {}
}
