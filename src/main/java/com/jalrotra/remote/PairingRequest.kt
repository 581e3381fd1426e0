/*
 * Encodes and decodes a pairing request that holds a service name and a client name as
 * length-delimited string fields 1 and 2.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream

data class PairingRequest(val serviceName: String, val clientName: String) {
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        // Empty names are not written, and decode starts both names as empty strings, so an empty
        // name survives a round trip as empty.
        if (serviceName.isNotEmpty()) writeStringField(out, 1, serviceName)
        if (clientName.isNotEmpty()) writeStringField(out, 2, clientName)
        return out.toByteArray()
    }
    companion object {
        fun decode(bytes: ByteArray): PairingRequest {
            var offset = 0; var serviceName = ""; var clientName = ""
            while (offset < bytes.size) {
                val (tag, t) = readVarint(bytes, offset); offset = t
                val fn = (tag ushr 3).toInt(); val wt = (tag and 7).toInt()
                when {
                    // Only fields 1 and 2 with wire type 2 are read. A repeated field keeps its
                    // last value, and anything else is skipped according to its wire type.
                    fn == 1 && wt == 2 -> { val (s, t2) = readString(bytes, offset); serviceName = s; offset = t2 }
                    fn == 2 && wt == 2 -> { val (s, t2) = readString(bytes, offset); clientName = s; offset = t2 }
                    else -> offset = skipField(bytes, offset, wt)
                }
            }
            return PairingRequest(serviceName, clientName)
        }
    }
}
