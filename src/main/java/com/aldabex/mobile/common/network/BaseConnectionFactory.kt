/*
 * Opens HTTPS connections for GET and POST requests with shared setup. openConnection wraps each
 * URL connection with Firebase performance instrumentation and the Callback hook, and rejects
 * anything that is not HTTPS. It then installs the lazily built socket factory and sets a JSON
 * Content-Type. get and post apply the caller's headers afterwards, and post also switches to POST
 * with output enabled. Because the headers come after the defaults, a Content-Type in the map
 * replaces the JSON one.
 */
package com.aldabex.mobile.common.network

import com.dynatrace.android.callback.Callback
import com.aldabex.mobile.common.SDKLogger
import com.aldabex.mobile.common.SslSocketFactoryInitializer
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Base connection factory that defines general methods for creating and setting up connections to
 * given url address.
 */
internal open class BaseConnectionFactory() {
    /**
     * Built on the first openConnection call and reused by every later connection from this
     * instance. When it yields null, the connection keeps the platform's default socket factory.
     */
    private val defaultSslFactory: SSLSocketFactory? by lazy(SslSocketFactoryInitializer)

    @JvmOverloads
    @Throws(IOException::class)
    fun get(url: String, headers: Map<String, String>? = null): HttpsURLConnection {
        // Returns a configured connection that is not yet connected, which is why request
        // properties can still be set here. GET is HttpURLConnection's default method, so no
        // method is set.
        return openConnection(url).apply {
            setConnectionAttributesFromMap(this, headers)

        }
    }

    @JvmOverloads
    @Throws(IOException::class)
    open fun post(url: String, headers: Map<String, String>? = null): HttpsURLConnection {
        return openConnection(url).apply {
            setConnectionAttributesFromMap(this, headers)
            setRequestMethod("POST")
            // doOutput lets the caller write a request body through getOutputStream after this
            // returns.
            doOutput = true
        }
    }

    private fun setConnectionAttributesFromMap(connection: HttpsURLConnection, properties: Map<String, String>?) {
        properties?.run {
            // One try covers the whole loop, so a failure on one entry skips the entries after it
            // and is logged instead of thrown. A null map sets nothing.
            try {
                for (property in properties) {
                    connection.setRequestProperty(property.key, property.value)
                }
            } catch (e: Throwable) {
                SDKLogger.e(TAG, "Failed setting request property", e)
            }
        }
    }

    @Throws(IOException::class)
    open fun openConnection(url: String): HttpsURLConnection {
        // perf instrumentation
        val urlConnection: URLConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as URLConnection

        // dynatrace instrumentation
        Callback.openConnection(urlConnection)

        // Instrumentation runs before this check, so an http URL is still wrapped and reported
        // before the IOException. A malformed URL fails earlier, in the URL constructor, with an
        // IOException subtype.
        return when (urlConnection) {
            is HttpsURLConnection -> {
                urlConnection.apply {
                    defaultSslFactory?.let {
                        sslSocketFactory = it
                    }
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doInput = true
                }
            }
            else -> throw IOException("The server URL must use HTTPS protocol")
        }
    }

    private companion object {
        const val TAG = "ConnectionFactory"
    }
}
