package com.jalrotra.remote

import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

/**
 * TLS connections to the TV with [material] as the client certificate. The TV's self-signed
 * certificate is accepted when [expectedFingerprint] is empty (first pairing); otherwise its
 * SHA-256 fingerprint must match.
 */
class AndroidTvSocketFactory(
    private val material: AndroidTvCertFactory.Material,
    private val expectedFingerprint: String,
) {
    fun connect(host: String, port: Int): SSLSocket {
        val keys = object : X509KeyManager {
            override fun chooseClientAlias(types: Array<String>?, issuers: Array<Principal>?, socket: Socket?) = "client"
            override fun getCertificateChain(alias: String?) = arrayOf(material.cert)
            override fun getPrivateKey(alias: String?): PrivateKey = material.keyPair.private
            override fun getClientAliases(type: String?, issuers: Array<Principal>?) = arrayOf("client")
            override fun chooseServerAlias(type: String?, issuers: Array<Principal>?, socket: Socket?): String? = null
            override fun getServerAliases(type: String?, issuers: Array<Principal>?): Array<String>? = null
        }
        val trust = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?) {
                if (expectedFingerprint.isNotEmpty() && fingerprint(chain[0]) != expectedFingerprint) {
                    throw CertificateException("TV certificate does not match the paired TV")
                }
            }
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?) =
                throw CertificateException("Client certificates are not accepted")
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(arrayOf(keys), arrayOf(trust), null)
        val socket = context.socketFactory.createSocket() as SSLSocket
        try {
            socket.connect(InetSocketAddress(host, port), 10000)
            socket.startHandshake()
        } catch (t: Throwable) {
            runCatching { socket.close() }
            throw t
        }
        return socket
    }

    companion object {
        /** Lower-case hex SHA-256 of the certificate's DER encoding. */
        @JvmStatic
        fun fingerprint(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
    }
}
