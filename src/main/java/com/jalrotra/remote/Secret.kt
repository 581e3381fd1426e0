/*
 * Wraps a secret as a one-field protobuf message, with field 1 holding length-delimited bytes;
 * encode and decode mirror each other.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream

data class Secret(val secret: ByteArray) {
    fun encode(): ByteArray {
        val o = ByteArrayOutputStream()
        if (secret.isNotEmpty()) writeBytesField(o, 1, secret)
        return o.toByteArray()
    }

    companion object {
        fun decode(b: ByteArray): Secret {
            var s = EMPTY_BYTES
            var off = 0
            while (off < b.size) {
                val (tag, next) = readVarint(b, off)
                off = next
                val f = (tag ushr 3).toInt(); val wt = (tag and 0x7L).toInt()
                // If field 1 appears more than once, each later copy overwrites the earlier one,
                // so the last copy wins.
                if (f == 1 && wt == 2) { val (x, n) = readBytes(b, off); s = x; off = n } else off = skipField(b, off, wt)
            }
            return Secret(s)
        }
    }

    /**
     * Compares array contents, because data-class equality on a ByteArray would compare
     * references.
     */
    override fun equals(other: Any?): Boolean = other is Secret && secret.contentEquals(other.secret)
    override fun hashCode(): Int = secret.contentHashCode()
}
