/*
 * Decodes protobuf bytes into a pairing acknowledgement, keeping only field 1 as a
 * length-delimited string and skipping every other field.
 */
package com.jalrotra.remote

data class PairingRequestAck(val serverName: String) {
    companion object {
        fun decode(bytes: ByteArray): PairingRequestAck {
            var serverName = ""
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                // The tag splits into field number and wire type, so tag 10 gives field 1 with
                // wire type 2.
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 2 -> {
                        val (s, p) = readString(bytes, pos); pos = p; serverName = s
                    }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return PairingRequestAck(serverName)
        }
    }
}
