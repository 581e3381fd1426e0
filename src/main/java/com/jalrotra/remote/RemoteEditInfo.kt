/*
 * Encodes and decodes an edit message that pairs an insert integer with a nested RemoteImeObject.
 * The nested object travels as length-delimited bytes, built by its own encode and read back by
 * its own decode.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream
import java.io.IOException

/** proto `RemoteEditInfo`. */
data class RemoteEditInfo(
    val insert: Int,
    val textFieldStatus: RemoteImeObject
) {
    @Throws(IOException::class)
    fun encode(): ByteArray = ByteArrayOutputStream().apply {
        // A zero insert is left out, and decode restores a missing field 1 as 0, so it
        // round-trips.
        if (insert != 0) writeVarintField(1, insert)
        // The nested object is always written, even when its own encoding is empty.
        writeBytesField(2, textFieldStatus.encode())
    }.toByteArray()

    companion object {
        fun decode(bytes: ByteArray): RemoteEditInfo {
            var insert = 0
            // This is used when field 2 never appears, and it equals an all-default nested object.
            var tfs = RemoteImeObject(0, 0, "")
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 0 -> {
                        val (v, p) = readVarint(bytes, pos); pos = p; insert = v.toInt()
                    }
                    field == 2 && wire == 2 -> {
                        val (b, p) = readBytes(bytes, pos); pos = p; tfs = RemoteImeObject.decode(b)
                    }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return RemoteEditInfo(insert, tfs)
        }
    }
}
