/*
 * Base for HTTP clients that reach the service through instrumented HttpURLConnection objects.
 * Every request is built by createRequest with 30-second timeouts, a JSON content type, and
 * account, key and SDK-version headers taken from the ConfigManager. The verbs that return an int
 * read and log the body, then return the status code. The verbs that return a NetworkResponse read
 * the body on 2xx or the error stream otherwise, pass the body to the deserializer and wrap the
 * result with the status. Each call disconnects its connection before returning, and configManager
 * is the only state kept between calls.
 */
package it.dralefen.sdk.internal;

import com.dynatrace.android.callback.Callback;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.dralefen.sdk.internal.config.ConfigManager;
import it.dralefen.sdk.internal.util.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseNetworkClient {

    protected static final String TAG = "Dralefen.Net";
    private static final String SDK_VERSION_PLATFORM_SUFFIX = " (Android)";
    private static final String METHOD_TYPE_GET = "GET";
    private static final String METHOD_TYPE_POST = "POST";
    private static final String METHOD_TYPE_DELETE = "DELETE";

    protected static final int INVALID_RESPONSE_CODE = -1;

    protected final ConfigManager configManager;

    public BaseNetworkClient(ConfigManager configManager) {
        assert configManager != null;
        this.configManager = configManager;
    }

    /**
     * Uses integer division: 204/100 is 2, so success; 199/100 is 1 and 300/100 is 3, so both
     * fail; -1 gives 0.
     */
    protected boolean isSuccess(int statusCode) {
        int clazz = statusCode / 100;
        return clazz == 2;
    }

    /**
     * A null response counts as a failure.
     */
    protected boolean isSuccess(NetworkResponse networkResponse) {
        return networkResponse != null && networkResponse.isSuccess();
    }

    /**
     * The connection is not opened here; the request is sent when the caller first asks for the
     * response code or output stream.
     */
    HttpURLConnection createRequest(final String method, final URL url) throws IOException {
        HttpURLConnection conn = openInstrumentedConnection(url);
        conn.setConnectTimeout(30000);//30 seconds
        conn.setReadTimeout(30000);//30 seconds
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.addRequestProperty("dralefen-account-id", configManager.getAccountId());
        conn.addRequestProperty("dralefen-api-key", configManager.getApiKey());
        conn.addRequestProperty("dralefen-sdk-version", getSdkVersion());
        return conn;
    }

    protected int delete(URL url) throws IOException {
        HttpURLConnection conn = createRequest(METHOD_TYPE_DELETE, url);
        // Asking for the response code sends the request; logResponse then drains the body before
        // disconnect.
        int statusCode = Callback.getResponseCode(conn);
        logResponse(conn, statusCode);
        conn.disconnect();
        return statusCode;
    }

    protected int get(URL url) throws IOException {
        HttpURLConnection conn = createRequest(METHOD_TYPE_GET, url);
        int statusCode = Callback.getResponseCode(conn);
        logResponse(conn, statusCode);
        conn.disconnect();
        return statusCode;
    }

    protected NetworkResponse get(URL url, BaseResponseDeserializer deserializer) throws IOException {
        return get(url, deserializer, null);
    }

    /**
     * Extra headers are added after the defaults; since addRequestProperty appends, a name that
     * matches a default header is sent twice rather than replaced.
     */
    protected NetworkResponse get(URL url, BaseResponseDeserializer deserializer, Map<String, String> headerArgs) throws IOException {
        HttpURLConnection conn = createRequest(METHOD_TYPE_GET, url);
        NetworkResponse networkResponse = null;

        if (headerArgs != null) {
            Set<Map.Entry<String, String>> entries = headerArgs.entrySet();
            for (Map.Entry<String, String> keyVal : entries) {
                conn.addRequestProperty(keyVal.getKey(), keyVal.getValue());
            }
        }

         int statusCode = Callback.getResponseCode(conn);
         // Exactly one of these two reads is attempted: the error stream for non-2xx, the body for
         // 2xx. On failure the deserializer therefore receives null.
         String errorResponse = readErrorResponse(conn, statusCode);
         String stringResponse = readResponseBody(conn, statusCode);
         conn.disconnect();
         networkResponse = new NetworkResponse<>(deserializer.deserialize(stringResponse), statusCode, errorResponse);

        return networkResponse;
    }

    protected int post(URL url, JSONObject requestBody) throws IOException {
        HttpURLConnection conn = createRequest(METHOD_TYPE_POST, url);
        conn.setDoOutput(true);
        int statusCode;

        // With a null body no output is written, and the request still goes out as a POST with
        // doOutput set.
        if (requestBody != null) {
            OutputStream stream = Callback.getOutputStream(conn);
            // Encoded as UTF-8 to match the charset in the Content-Type header.
            stream.write(requestBody.toString().getBytes("UTF-8"));
            stream.close();
        }

        statusCode = Callback.getResponseCode(conn);
        logResponse(conn, statusCode);
        conn.disconnect();
        return statusCode;
    }

    protected NetworkResponse post(URL url, BaseResponseDeserializer deserializer, JSONObject requestBody) throws IOException {
        HttpURLConnection conn = createRequest(METHOD_TYPE_POST, url);
        conn.setDoOutput(true);
        NetworkResponse networkResponse = null;

        if (requestBody != null) {
            OutputStream stream = Callback.getOutputStream(conn);
            stream.write(requestBody.toString().getBytes("UTF-8"));
            stream.close();
        }

        int statusCode = Callback.getResponseCode(conn);
        String errorResponse = readErrorResponse(conn, statusCode);
        String stringResponse = readResponseBody(conn, statusCode);
        //B/c we are de/serializing two different response objects in the case of errors,
        //we need to verify the status code first
        conn.disconnect();
        networkResponse = new NetworkResponse<>(deserializer.deserialize(stringResponse), statusCode, errorResponse);

        return networkResponse;
    }

    private String readErrorResponse(HttpURLConnection conn, int statusCode) throws IOException {
        String errorResponse = null;
        if (!isSuccess(statusCode)) {
            errorResponse = readStream(conn.getErrorStream());
            Logging.getInstance().d(TAG, "get (" + statusCode + "): " + errorResponse);
        }

        return errorResponse;
    }

    private String readResponseBody(HttpURLConnection conn, int statusCode) throws IOException {
        String response = null;
        if (isSuccess(statusCode)) {
            response = readStream(Callback.getInputStream(conn));
            Logging.getInstance().d(TAG, "get (" + statusCode + "): " + response);
        }

        return response;
    }

    HttpURLConnection openInstrumentedConnection(URL url) throws IOException {
        // The cast to HttpURLConnection throws ClassCastException for a URL whose scheme is not
        // HTTP or HTTPS.
        URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        Callback.openConnection(connection);
        return (HttpURLConnection) connection;
    }

    String getSdkVersion() {
        // The platform suffix gives a value ending in " (Android)".
        return "5.13.6-dirty" + SDK_VERSION_PLATFORM_SUFFIX;
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". Bytes are decoded with the
     * platform default charset. Both the reader and the stream are closed. A response with no
     * body has no stream, and reads as null.
     */
    private String readStream(final InputStream errorStream) throws IOException {
        if (errorStream == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        String line;
        StringBuilder stringBuilder = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }

        reader.close();
        errorStream.close();
        return stringBuilder.toString();
    }

    private void logResponse(HttpURLConnection conn, int statusCode) throws IOException {
        // Uses the same 200–299 range as isSuccess to choose between the body and the error
        // stream.
        InputStream inputStream = (statusCode > 199 && statusCode < 300) ? Callback.getInputStream(conn) : conn.getErrorStream();
        String message = readStream(inputStream);
        Logging.getInstance().d(TAG, "get (" + statusCode + "): " + message);
    }
}
