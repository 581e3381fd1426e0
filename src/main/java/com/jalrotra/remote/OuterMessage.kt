/*
 * Models the outer envelope of a pairing exchange and converts it to and from a protobuf-style
 * wire form, in which every field starts with a varint tag holding the field number and wire type.
 * The companion builders wrap one payload together with a status. encode writes the version, the
 * status and each present payload as a nested length-delimited message. decode walks the tag
 * stream and passes each payload's bytes to that payload type's own decoder. Payload field numbers
 * are taken from OuterType wire values, so the two types must stay in step.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream

data class OuterMessage(
    val protocolVersion: Int = 2,
    val status: OuterStatus = OuterStatus.OK,
    val type: OuterType = OuterType.UNKNOWN,
    val pairingRequest: PairingRequest? = null,
    val pairingRequestAck: PairingRequestAck? = null,
    val options: Options? = null,
    val configuration: Configuration? = null,
    val configurationAck: ConfigurationAck? = null,
    val secret: Secret? = null,
    val secretAck: SecretAck? = null,
) {
    /**
     * An explicit type wins; otherwise the first non-null payload in this order decides, so a
     * message with type UNKNOWN and only options set reports OPTIONS.
     */
    val effectiveType: OuterType
        get() = when {
            type != OuterType.UNKNOWN -> type
            pairingRequest != null -> OuterType.PAIRING_REQUEST
            pairingRequestAck != null -> OuterType.PAIRING_REQUEST_ACK
            options != null -> OuterType.OPTIONS
            configuration != null -> OuterType.CONFIGURATION
            configurationAck != null -> OuterType.CONFIGURATION_ACK
            secret != null -> OuterType.SECRET
            secretAck != null -> OuterType.SECRET_ACK
            else -> OuterType.UNKNOWN
        }

    fun encode(): ByteArray {
        val buf = ByteArrayOutputStream()
        // Zero-valued scalars are left out, and decode starts protocolVersion at 0 and status at
        // UNKNOWN (wire 0), so an omitted field reads back as that same value.
        if (protocolVersion != 0) writeVarintField(buf, 1, protocolVersion)
        if (status.wire != 0) writeVarintField(buf, 2, status.wire)
        // Each payload is nested as its own encoded bytes under the field number equal to its
        // OuterType wire value, for example options under field 20.
        pairingRequest?.let { writeBytesField(buf, OuterType.PAIRING_REQUEST.wire, it.encode()) }
        options?.let { writeBytesField(buf, OuterType.OPTIONS.wire, it.encode()) }
        configuration?.let { writeBytesField(buf, OuterType.CONFIGURATION.wire, it.encode()) }
        configurationAck?.let { writeBytesField(buf, OuterType.CONFIGURATION_ACK.wire, it.encode()) }
        secret?.let { writeBytesField(buf, OuterType.SECRET.wire, it.encode()) }
        return buf.toByteArray()
    }

    companion object {
        fun pairingRequest(req: PairingRequest, status: OuterStatus = OuterStatus.OK) =
            OuterMessage(status = status, pairingRequest = req)

        fun options(opts: Options, status: OuterStatus = OuterStatus.OK) =
            OuterMessage(status = status, options = opts)

        fun configuration(cfg: Configuration, status: OuterStatus = OuterStatus.OK) =
            OuterMessage(status = status, configuration = cfg)

        fun secret(sec: Secret, status: OuterStatus = OuterStatus.OK) =
            OuterMessage(status = status, secret = sec)

        fun decode(bytes: ByteArray): OuterMessage {
            // These start values are the wire zero values, not the constructor defaults, so a
            // message with no version field decodes with protocolVersion 0, not 2.
            var offset = 0; var protocolVersion = 0; var status = OuterStatus.UNKNOWN; var type = OuterType.UNKNOWN
            var pairingRequest: PairingRequest? = null; var pairingRequestAck: PairingRequestAck? = null
            var options: Options? = null; var configuration: Configuration? = null
            var configurationAck: ConfigurationAck? = null; var secret: Secret? = null; var secretAck: SecretAck? = null
            while (offset < bytes.size) {
                val (tag, t) = readVarint(bytes, offset); offset = t
                // The low three bits are the wire type and the rest is the field number: tag 82
                // gives field 82 ushr 3 = 10 and wire type 82 and 7 = 2, which is a pairing
                // request.
                val fn = (tag ushr 3).toInt(); val wt = (tag and 7).toInt()
                // Each branch yields the offset just past the value it read. A repeated field
                // overwrites the earlier one, and unknown numbers or known numbers with an
                // unexpected wire type go to skipField.
                offset = when {
                    fn == 1 && wt == 0 -> { val (v, t2) = readVarint(bytes, offset); protocolVersion = v.toInt(); t2 }
                    fn == 2 && wt == 0 -> { val (v, t2) = readVarint(bytes, offset); status = OuterStatus.fromWire(v.toInt()); t2 }
                    fn == 3 && wt == 0 -> { val (v, t2) = readVarint(bytes, offset); type = OuterType.fromWire(v.toInt()); t2 }
                    fn == OuterType.PAIRING_REQUEST.wire && wt == 2 -> { val (b, t2) = readBytes(bytes, offset); pairingRequest = PairingRequest.decode(b); t2 }
                    fn == OuterType.PAIRING_REQUEST_ACK.wire && wt == 2 -> { val (b, t2) = readBytes(bytes, offset); pairingRequestAck = PairingRequestAck.decode(b); t2 }
                    fn == OuterType.OPTIONS.wire && wt == 2 -> { val (b, t2) = readBytes(bytes, offset); options = Options.decode(b); t2 }
                    fn == OuterType.CONFIGURATION.wire && wt == 2 -> { val (b, t2) = readBytes(bytes, offset); configuration = Configuration.decode(b); t2 }
                    // The body is read only to move the offset forward; its content is discarded
                    // and an empty ConfigurationAck is stored.
                    fn == OuterType.CONFIGURATION_ACK.wire && wt == 2 -> { val (_, t2) = readBytes(bytes, offset); configurationAck = ConfigurationAck(); t2 }
                    fn == OuterType.SECRET.wire && wt == 2 -> { val (b, t2) = readBytes(bytes, offset); secret = Secret.decode(b); t2 }
                    fn == OuterType.SECRET_ACK.wire && wt == 2 -> { val (b, t2) = readBytes(bytes, offset); secretAck = SecretAck.decode(b); t2 }
                    else -> skipField(bytes, offset, wt)
                }
            }
            return OuterMessage(protocolVersion, status, type, pairingRequest, pairingRequestAck,
                options, configuration, configurationAck, secret, secretAck)
        }
    }
}
