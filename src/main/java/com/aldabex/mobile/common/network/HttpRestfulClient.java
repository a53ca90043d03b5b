/*
 * Opens HTTPS GET and POST requests through the injected factory and wraps each in a Connection
 * that holds the connection together with its response input stream or request output stream. Both
 * request kinds follow the same order: the factory builds the connection, the optional callback's
 * preConnection sees it before any stream exists, the stream is opened through the instrumenting
 * Callback wrapper, then postConnection runs. The base Connection's close disconnects the
 * underlying connection.
 */
package com.aldabex.mobile.common.network;

import android.text.TextUtils;

import com.dynatrace.android.callback.Callback;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpRestfulClient {
    private final BaseConnectionFactory connectionFactory;

    public HttpRestfulClient(BaseConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public Connection get(String url) throws IOException {
        return get(url, null);
    }

    public Connection get(
            String url, HttpsURLConnectionCallback preConnectionCallback)
            throws IOException {
        return get(url, null, preConnectionCallback);
    }

    /**
     * Headers may be null, as both shorter overloads pass, and go to the factory unchanged.
     */
    public Connection get(
            String url,
            Map<String, String> headers,
            HttpsURLConnectionCallback preConnectionCallback)
            throws IOException {
        HttpsURLConnection conn = connectionFactory.get(url, headers);
        if (preConnectionCallback != null) {
            preConnectionCallback.preConnection(conn);
        }
        return createGetConnection(conn, preConnectionCallback);
    }

    /**
     * Opening the input stream sends the GET and reads the status line, so postConnection already
     * sees response data; the stream passed on may be null.
     */
    private static Connection createGetConnection(HttpsURLConnection conn, HttpsURLConnectionCallback preConnectionCallback) {
        InputStream is = HttpRestfulClient.getInputStream(conn);

        if (preConnectionCallback != null) {
            preConnectionCallback.postConnection(conn);
        }
        return new GetConnection(conn, is);
    }

    /**
     * Only the output stream is opened here, so postConnection runs before any body is written or
     * any response is read.
     */
    private static Connection createPostConnection(final HttpsURLConnection conn, HttpsURLConnectionCallback preConnectionCallback)
            throws IOException {
        OutputStream os = null;
        // Compression applies only when the request header equals "gzip" exactly; the caller must
        // close or finish the stream so the GZIP trailer is written.
        if (TextUtils.equals(
                "gzip", conn.getRequestProperty("Content-Encoding")))
        {
            os = new GZIPOutputStream(Callback.getOutputStream((URLConnection) conn));
        } else {
            os = Callback.getOutputStream((URLConnection) conn);
        }

        if (preConnectionCallback != null) {
           preConnectionCallback.postConnection(conn);
        }
        return new PostConnection(conn, os);
    }

    public static abstract class Connection implements Closeable {
        final HttpsURLConnection connection;
        final InputStream is;
        final OutputStream os;

        public Connection(HttpsURLConnection connection, InputStream is, OutputStream os) {
            this.connection = connection;
            this.is = is;
            this.os = os;
        }

        @Override
        public void close() throws IOException {
            connection.disconnect();
        }
    }

    /**
     * An IOException while opening the response stream, as HttpsURLConnection throws for error
     * statuses, falls back to the error stream, which can be null when there is no error body.
     */
    public static InputStream getInputStream(HttpsURLConnection conn) {
        InputStream is;
        try {
            is = Callback.getInputStream((URLConnection) conn);
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        return is;
    }

    public Connection post(String url, Map<String, String> headers, final HttpsURLConnectionCallback preConnectionCallback)
            throws IOException {
        HttpsURLConnection conn = connectionFactory.post(url, headers);

        if (preConnectionCallback != null) {
           preConnectionCallback.preConnection(conn);
        }
        return createPostConnection(conn, preConnectionCallback);
    }

}
