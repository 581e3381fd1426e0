package com.jalrotra.remote

import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.SSLSocket

/**
 * One pairing exchange with a TV on its pairing port. [start] runs it up to ConfigurationAck,
 * after which the TV shows its 6-character code; [finish] sends the Secret made from that code
 * and, once the TV acknowledges it, returns the TV certificate's fingerprint.
 */
class AndroidTvPairing(
    private val host: String,
    private val port: Int = 6467,
    val material: AndroidTvCertFactory.Material,
) {
    @Volatile private var socket: SSLSocket? = null
    private var serverKey: RSAPublicKey? = null
    private var fingerprint = ""

    fun start() {
        val s = AndroidTvSocketFactory(material, "").connect(host, port)
        socket = s
        val server = s.session.peerCertificates[0] as X509Certificate
        serverKey = server.publicKey as RSAPublicKey
        fingerprint = AndroidTvSocketFactory.fingerprint(server)
        exchange(OuterMessage.pairingRequest(PairingRequest("com.jalrotra.remote", "Android phone")), OuterType.PAIRING_REQUEST_ACK)
        // One encoding is offered: 6 hexadecimal symbols, with the phone as the input side.
        val encoding = Options.Encoding(3, 6)
        exchange(OuterMessage.options(Options(listOf(encoding), emptyList(), RoleType.INPUT)), OuterType.OPTIONS)
        exchange(OuterMessage.configuration(Configuration(encoding, RoleType.INPUT)), OuterType.CONFIGURATION_ACK)
    }

    /**
     * SHA-256 over the client modulus and exponent, the TV's modulus and exponent, then the code's
     * last 2 bytes. Null when [code] is not 6 hex characters or its first byte differs from the
     * hash's, which means the code is wrong.
     */
    fun secretFor(code: String): ByteArray? {
        val server = serverKey ?: return null
        if (!code.matches(Regex("[0-9A-Fa-f]{6}"))) return null
        val client = material.cert.publicKey as RSAPublicKey
        val digest = MessageDigest.getInstance("SHA-256")
        for (n in listOf(client.modulus, client.publicExponent, server.modulus, server.publicExponent)) {
            digest.update(unsigned(n))
        }
        val bytes = ByteArray(3) { code.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        digest.update(bytes, 1, 2)
        val secret = digest.digest()
        return if (secret[0] == bytes[0]) secret else null
    }

    /** Sends [secret]; the exchange ends here, acknowledged or not. */
    fun finish(secret: ByteArray): String {
        try {
            exchange(OuterMessage.secret(Secret(secret)), OuterType.SECRET_ACK)
        } finally {
            close()
        }
        return fingerprint
    }

    fun close() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun exchange(message: OuterMessage, expected: OuterType) {
        val s = socket ?: throw IOException("Pairing is not running")
        AndroidTvFraming.writeFrame(s.outputStream, message.encode())
        val reply = OuterMessage.decode(AndroidTvFraming.readFrame(s.inputStream))
        if (reply.status != OuterStatus.OK || reply.effectiveType != expected) {
            throw IOException("TV answered ${reply.status} ${reply.effectiveType}")
        }
    }

    /** Minimal unsigned big-endian bytes: BigInteger's sign byte is dropped. */
    private fun unsigned(n: BigInteger): ByteArray {
        val bytes = n.toByteArray()
        return if (bytes.size > 1 && bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes
    }
}
