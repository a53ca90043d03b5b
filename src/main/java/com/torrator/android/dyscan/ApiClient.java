package com.torrator.android.dyscan;

import android.os.Build;

import com.dynatrace.android.callback.Callback;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API client for the fraud API.
 */
final class ApiClient {
    /**
     * Constructs a new API client, provisioned with an API key.
     *
     * @param apiKey {@link #apiKey}
     */
    ApiClient(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Submits the {@code scoreRequest} to the API and returns the score it gives.
     *
     * @param default_ the value to be returned on failure (e.g.: when the device has broadband issues, the API returns non-200, or errors are thrown)
     */
    final double fetchScore(ScoreRequest scoreRequest, double default_) {
        // Kept when the request fails or the reply has no "score" key.
        double score = default_;

        ApiResponse response = request("/score", "POST", scoreRequest, null);
        // A 204 reply has no body, so the default is kept.
        if (response != null && response.body != null) {
            try {
                if (response.body.has("score")) {
                    score = response.body.getDouble("score");
                }
            } catch (JSONException exception) {
                Logger.error("Error while parsing response JSON", exception);
            }
        }
        return score;
    }

    /**
     * Returns null on network failure, unexpected status, or parse error.
     */
    ApiResponse request(String path, String method, ScoreRequest scoreRequest, String etag) {
        try {
            URL url = new URL("https://fraud-api.example" + path);
            // The connection is instrumented for Firebase Performance, and I/O goes through the
            // Dynatrace Callback wrappers so both can record the request.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            Callback.openConnection(connection);
            HttpsURLConnection request = (HttpsURLConnection) connection;

            // Android before API 20 does not enable TLS 1.1/1.2 by default on client sockets, so a
            // custom factory is installed there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                request.setSSLSocketFactory(new TlsSocketFactory());
            }

            request.setDoInput(true);
            request.setRequestMethod(method);
            request.setRequestProperty("X-API-KEY", apiKey);
            if (etag != null) {
                request.setRequestProperty("ETag", etag);
            }

            if (scoreRequest != null) {
                request.setDoOutput(true);
                request.setRequestProperty("Content-Type", "application/json");

                // Must run before the output stream is taken. Once the connection is open, request
                // properties can no longer be changed.
                new HttpSetup().configure(request, scoreRequest);

                OutputStream stream = Callback.getOutputStream(request);
                try {
                    stream.write(scoreRequest.toString().getBytes());
                } finally {
                    stream.close();
                }
            } else {
                new HttpSetup().configure(request, null);
            }

            int code = Callback.getResponseCode(request);
            Logger.debug();
            // Only 200 and 204 produce a response. 204 has a null body but keeps the ETag; every
            // other code returns null.
            if (code == HttpsURLConnection.HTTP_OK) {
                String body = readAll(Callback.getInputStream(request));
                return new ApiResponse(new JSONObject(body), request.getHeaderField("ETag"));
            } else if (code == HttpsURLConnection.HTTP_NO_CONTENT) {
                return new ApiResponse(null, request.getHeaderField("ETag"));
            }
        } catch (IOException | HttpSetup.SetupException | JSONException | KeyManagementException | NoSuchAlgorithmException e) {
            Logger.logError();
        }
        return null;
    }

    /**
     * Value holder for relevant values in a response from the API.
     */
    static final class ApiResponse {
        public ApiResponse(JSONObject body, String etag) {
            this.body = body;
            this.etag = etag;
        }

        JSONObject body;
        String etag;
    }

    /**
     * The key sent with every request to the backend.
     */
    private String apiKey;

    /**
     * Joins lines with "\n", so CRLF becomes LF and a trailing newline is added. On failure it
     * returns "", which makes the JSONObject parse throw and the request return null.
     */
    private static String readAll(InputStream inputStream) {
        try {
            StringBuilder textBuilder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Buffers.charset()));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    textBuilder.append(line);
                    textBuilder.append("\n");
                }
            } finally {
                reader.close();
            }
            return textBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
