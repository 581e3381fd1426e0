package com.jalrotra.remote

import java.io.ByteArrayOutputStream

/** Pairing `Configuration`: the encoding chosen from the TV's Options and the client's role. */
data class Configuration(val encoding: Options.Encoding, val clientRole: RoleType) {
    /** The encoding is always written; an UNKNOWN role is left out. */
    fun encode(): ByteArray {
        val o = ByteArrayOutputStream()
        writeBytesField(o, 1, encoding.encode())
        if (clientRole.wire != 0) writeVarintField(o, 2, clientRole.wire)
        return o.toByteArray()
    }

    companion object {
        fun decode(bytes: ByteArray): Configuration {
            var encoding = Options.Encoding(0, 0)
            var role = RoleType.UNKNOWN
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; encoding = Options.Encoding.decode(b) }
                    field == 2 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; role = RoleType.fromWire(v.toInt()) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return Configuration(encoding, role)
        }
    }
}
