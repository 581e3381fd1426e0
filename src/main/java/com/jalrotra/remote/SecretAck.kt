/*
 * Decodes the acknowledgement message that carries the secret back. It has no encoder, and like
 * Secret it keeps only field 1 bytes and skips all other fields.
 */
package com.jalrotra.remote

data class SecretAck(val secret: ByteArray) {
    companion object {
        fun decode(b: ByteArray): SecretAck {
            var s = EMPTY_BYTES
            var off = 0
            while (off < b.size) {
                val (tag, next) = readVarint(b, off)
                off = next
                val f = (tag ushr 3).toInt(); val wt = (tag and 0x7L).toInt()
                if (f == 1 && wt == 2) { val (x, n) = readBytes(b, off); s = x; off = n } else off = skipField(b, off, wt)
            }
            return SecretAck(s)
        }
    }

    /**
     * Content-based equality, so two acks with the same bytes compare equal.
     */
    override fun equals(other: Any?): Boolean = other is SecretAck && secret.contentEquals(other.secret)
    override fun hashCode(): Int = secret.contentHashCode()
}
