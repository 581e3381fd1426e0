/*
 * Holds a text-field status message and converts it to and from protobuf wire format. encode
 * writes fields 1 to 6 in order. decode walks the bytes tag by tag, keeps fields 1 to 6 only when
 * their wire type matches, and skips every other field.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream

data class RemoteTextFieldStatus(
    val counterField: Int = 0,
    val value: String = "",
    val start: Int = 0,
    val end: Int = 0,
    val int5: Int = 0,
    val label: String = "",
) {
    fun encode(): ByteArray {
        val o = ByteArrayOutputStream()
        // Zero numbers and empty strings are left out, so decoding restores them from the
        // constructor defaults; a default instance encodes to an empty array.
        if (counterField != 0) writeVarintField(o, 1, counterField)
        if (value.isNotEmpty()) writeStringField(o, 2, value)
        if (start != 0) writeVarintField(o, 3, start)
        if (end != 0) writeVarintField(o, 4, end)
        if (int5 != 0) writeVarintField(o, 5, int5)
        if (label.isNotEmpty()) writeStringField(o, 6, label)
        return o.toByteArray()
    }

    companion object {
        fun decode(b: ByteArray): RemoteTextFieldStatus {
            var counterField = 0; var value = ""; var start = 0; var end = 0; var int5 = 0; var label = ""
            var off = 0
            while (off < b.size) {
                val (tag, next) = readVarint(b, off)
                off = next
                // The low three bits of the tag are the wire type and the rest is the field
                // number, e.g. tag 0x12 (18) gives field 2 with wire type 2.
                val f = (tag ushr 3).toInt(); val wt = (tag and 0x7L).toInt()
                when {
                    f == 1 && wt == 0 -> { val (x, n) = readVarint(b, off); counterField = x.toInt(); off = n }
                    f == 2 && wt == 2 -> { val (x, n) = readString(b, off); value = x; off = n }
                    f == 3 && wt == 0 -> { val (x, n) = readVarint(b, off); start = x.toInt(); off = n }
                    f == 4 && wt == 0 -> { val (x, n) = readVarint(b, off); end = x.toInt(); off = n }
                    f == 5 && wt == 0 -> { val (x, n) = readVarint(b, off); int5 = x.toInt(); off = n }
                    f == 6 && wt == 2 -> { val (x, n) = readString(b, off); label = x; off = n }
                    else -> off = skipField(b, off, wt)
                }
            }
            return RemoteTextFieldStatus(counterField, value, start, end, int5, label)
        }
    }
}
