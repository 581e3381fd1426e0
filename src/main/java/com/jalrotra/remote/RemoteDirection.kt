/*
 * Maps wire integers to direction constants.
 */
package com.jalrotra.remote

/** proto `RemoteDirection`. */
enum class RemoteDirection(val wire: Int) {
    UNKNOWN(0),
    START_LONG(1),
    END_LONG(2),
    SHORT(3);

    companion object {
        /**
         * Unlisted values such as 7 map to UNKNOWN instead of throwing.
         */
        fun fromWire(v: Int) = entries.firstOrNull { it.wire == v } ?: UNKNOWN
    }
}
