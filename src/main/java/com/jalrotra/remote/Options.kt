package com.jalrotra.remote

import java.io.ByteArrayOutputStream

/** Pairing `Options`: the code encodings each side can show or enter, and the preferred role. */
data class Options(
    val inputEncodings: List<Encoding>,  // field 1, repeated
    val outputEncodings: List<Encoding>, // field 2, repeated
    val preferredRole: RoleType,         // field 3
) {
    /** Pairing `Encoding`: type (3 = HEXADECIMAL) and code length in symbols. */
    data class Encoding(val type: Int, val symbolLength: Int) {
        fun encode(): ByteArray {
            val o = ByteArrayOutputStream()
            if (type != 0) writeVarintField(o, 1, type)
            if (symbolLength != 0) writeVarintField(o, 2, symbolLength)
            return o.toByteArray()
        }

        companion object {
            fun decode(bytes: ByteArray): Encoding {
                var type = 0; var symbolLength = 0
                var pos = 0
                while (pos < bytes.size) {
                    val (tag, p1) = readVarint(bytes, pos); pos = p1
                    val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                    when {
                        field == 1 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; type = v.toInt() }
                        field == 2 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; symbolLength = v.toInt() }
                        else -> pos = skipField(bytes, pos, wire)
                    }
                }
                return Encoding(type, symbolLength)
            }
        }
    }

    /** Encodings keep their list order; an UNKNOWN role is left out and decodes back as UNKNOWN. */
    fun encode(): ByteArray {
        val o = ByteArrayOutputStream()
        inputEncodings.forEach { writeBytesField(o, 1, it.encode()) }
        outputEncodings.forEach { writeBytesField(o, 2, it.encode()) }
        if (preferredRole.wire != 0) writeVarintField(o, 3, preferredRole.wire)
        return o.toByteArray()
    }

    companion object {
        fun decode(bytes: ByteArray): Options {
            val input = ArrayList<Encoding>(); val output = ArrayList<Encoding>()
            var role = RoleType.UNKNOWN
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; input += Encoding.decode(b) }
                    field == 2 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; output += Encoding.decode(b) }
                    field == 3 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; role = RoleType.fromWire(v.toInt()) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return Options(input, output, role)
        }
    }
}
