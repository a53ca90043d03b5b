/*
 * Holds an HTTP status code and response text, either given directly or read from a Connection's
 * response stream. Any failure while reading is recorded as status -1 with a message instead of
 * being thrown.
 */
package com.aldabex.mobile.common.network;

import com.dynatrace.android.callback.Callback;
import com.aldabex.mobile.common.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class NetworkResult {
    private int mStatusCode;
    private String mResponseString;

    public NetworkResult(final int statusCode, final String responseString) {
        mStatusCode = statusCode;
        mResponseString = responseString;
    }

    public NetworkResult(final HttpRestfulClient.Connection connection) {
        InputStream errorStream = null;
        try {
            final HttpsURLConnection httpsURLConnection = connection.connection;
            mStatusCode = Callback.getResponseCode(httpsURLConnection);
            final InputStream streamResponse = connection.is;
            // With no stream on the Connection, one is fetched through getInputStream; only that
            // stream is closed below, and the Connection's own stream is left to its owner.
            BufferedReader reader = (streamResponse != null)
                    ? StreamUtils.createReader(streamResponse)
                    : StreamUtils
                            .createReader((errorStream = HttpRestfulClient.getInputStream(httpsURLConnection)));
            mResponseString = StreamUtils.readString(reader);
        } catch (final Throwable t) {
            mStatusCode = -1;
            mResponseString = "Could not read response body for rejected message: " + t;
        } finally {
            if(errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException e) {
                }
            }
        }

    }

    public String getResponseString(){
        return mResponseString;
    }

    public int getStatusCode(){
        return mStatusCode;
    }

    /**
     * Check if a response is successful or not
     *
     * @return True if response code is lower than 300 and is not -1
     */
    public boolean isSuccessful() {
        // For example, 204 is successful, while 404 and -1 are not.
        return ((mStatusCode < 300) && (mStatusCode != -1));
    }
}
