/*
 * Narrows each socket passed to configureSocket to TLSv1.2 and TLSv1.3 and to a fixed list of
 * cipher suites, intersecting both lists with what the socket supports. Socket creation itself is
 * left to the delegating base class, which is built over the SSLContext's socket factory. When an
 * intersection is empty, or configuration throws, the socket keeps its existing enabled settings
 * and is still returned.
 */
package com.aldabex.mobile.common.network

import com.aldabex.mobile.common.SDKLogger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * SSLSocketFactory that enables the approved cipher suites and TLS versions for the socket.
 *
 */
internal class ModernSSLSocketFactory(
    sslContext: SSLContext,
) : DelegatingSSLSocketFactory(sslContext.socketFactory) {

    override fun configureSocket(sslSocket: SSLSocket): SSLSocket = with(sslSocket) {
        try {
            // Example: supported TLSv1, TLSv1.1 and TLSv1.2 give enabled TLSv1.2 only. If nothing
            // matches, enabledProtocols is left unchanged rather than set to an empty array.
            supportedProtocols
                .filter { it in MODERN_TLS_VERSIONS }
                .toTypedArray()
                .takeIf { it.isNotEmpty() }
                ?.let { protocols ->
                    enabledProtocols = protocols
                }

            // The filter keeps the socket's supported order, not the order of
            // APPROVED_CIPHER_SUITES, so this list controls membership but not preference.
            supportedCipherSuites
                .filter { it in APPROVED_CIPHER_SUITES }
                .toTypedArray()
                .takeIf { it.isNotEmpty() }
                ?.let { cipherSuites ->
                    enabledCipherSuites = cipherSuites
                }
        } catch (e: Throwable) {
            // Errors are logged and swallowed, so a socket whose configuration failed keeps
            // whatever it had enabled when it was created.
            SDKLogger.e(TAG, "Failed to configure socket", e, true)
        }
        sslSocket
    }

    companion object {
        private const val TAG = "SSLSocketFactory"

        private val MODERN_TLS_VERSIONS = arrayOf("TLSv1.2", "TLSv1.3")
        private val APPROVED_CIPHER_SUITES = arrayOf(
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            /* Legacy cipher suites. */
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
        )
    }
}
