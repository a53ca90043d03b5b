/*
 * Downloads a catalog with one GET to the endpoint, using 5-second connect and read timeouts, and
 * stores the body in the given file only on a 2xx status. A non-2xx status leaves the file
 * untouched. Any exception, from a malformed URL to a failed write or rename, is logged with the
 * id and not rethrown, so download reports nothing to its caller.
 */
package it.dralefen.sdk.internal;

import com.dynatrace.android.callback.Callback;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.dralefen.sdk.internal.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class CatalogDownloadTask {

    private static final String TAG = "Dralefen.ImageMatching";
    private static final String METHOD_TYPE_GET = "GET";
    private static final int TIMEOUT = 5000;

    private final String endpoint;
    private final File file;
    private final String id;

    /**
     * Holds the last connection opened by download.
     */
    HttpURLConnection connection;

    public CatalogDownloadTask(File file, String endpoint, String id) {
        this.file = file;
        this.endpoint = endpoint;
        this.id = id;
    }

    void download() {
        Logging.getInstance().d(TAG, "execute: " + id);

        try {
            int statusCode;

            URL url = new URL(this.endpoint);
            connection = openCatalogConnection(url);
            statusCode = Callback.getResponseCode(connection);

            // Same 2xx test as BaseNetworkClient: integer division by 100 must give 2, so 204
            // passes and 304 does not.
            if (isSuccess(statusCode)) {
                writeCatalogToStorage(connection);
            }

            connection.disconnect();
        } catch (Exception e) {
            Logging.getInstance().e(TAG, "doInBackground", e);
        }
    }

    public boolean isSuccess(int statusCode) {
        int clazz = statusCode / 100;
        return clazz == 2;
    }

    /**
     * Copies in 1024-byte chunks to a partial file beside the catalog, which replaces the catalog
     * only once the whole body has arrived. The streams are closed either way.
     */
    public void writeCatalogToStorage(HttpURLConnection connection) throws Exception {
        InputStream input = Callback.getInputStream(connection);
        // The partial file sits in the same directory, next to the catalog, with ".part" added to
        // its name.
        File partial = new File(file.getPath() + ".part");
        FileOutputStream output = new FileOutputStream(partial);

        byte data[] = new byte[1024];
        int count;

        try {
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } finally {
            output.close();
            input.close();
        }
        // If the rename fails, the old catalog stays in place and the exception reaches download,
        // which logs it.
        if (!partial.renameTo(file)) {
            throw new IOException("Unable to replace " + file.getPath());
        }
    }

    /**
     * Only configures the connection; the request is sent when download asks for the response
     * code.
     */
    HttpURLConnection openCatalogConnection(URL url) throws Exception {
        URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        Callback.openConnection(urlConnection);
        HttpURLConnection conn = (HttpURLConnection) urlConnection;
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(METHOD_TYPE_GET);

        return conn;
    }
}
