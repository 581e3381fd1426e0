/*
 * Message kinds with wire values, which OuterMessage also uses as payload field numbers; unlisted
 * values decode to UNKNOWN.
 */
package com.jalrotra.remote

enum class OuterType(val wire: Int) {
    UNKNOWN(0), PAIRING_REQUEST(10), PAIRING_REQUEST_ACK(11),
    OPTIONS(20), CONFIGURATION(30), CONFIGURATION_ACK(31), SECRET(40), SECRET_ACK(41);
    companion object { fun fromWire(v: Int) = entries.firstOrNull { it.wire == v } ?: UNKNOWN }
}
