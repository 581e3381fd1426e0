/*
 * Holds two integers and a string, converted to and from protobuf bytes. encode writes only
 * non-default fields, and decode rebuilds the same defaults for anything missing. An all-default
 * object therefore encodes to zero bytes and decodes back equal.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream
import java.io.IOException

/** proto `RemoteImeObject`. */
data class RemoteImeObject(
    val start: Int,   // field 1
    val end: Int,     // field 2
    val value: String // field 3
) {
    @Throws(IOException::class)
    fun encode(): ByteArray = ByteArrayOutputStream().apply {
        if (start != 0) writeVarintField(1, start)
        if (end != 0) writeVarintField(2, end)
        if (value.isNotEmpty()) writeStringField(3, value)
    }.toByteArray()

    companion object {
        fun decode(bytes: ByteArray): RemoteImeObject {
            var start = 0
            var end = 0
            var value = ""
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                // A known field number with the wrong wire type, such as field 1 sent as wire type
                // 2, goes to skipField instead of being read.
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 0 -> {
                        val (v, p) = readVarint(bytes, pos); pos = p; start = v.toInt()
                    }
                    field == 2 && wire == 0 -> {
                        val (v, p) = readVarint(bytes, pos); pos = p; end = v.toInt()
                    }
                    field == 3 && wire == 2 -> {
                        val (s, p) = readString(bytes, pos); pos = p; value = s
                    }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            // A repeated field keeps the last value read.
            return RemoteImeObject(start, end, value)
        }
    }
}
