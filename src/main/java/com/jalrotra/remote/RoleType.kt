/*
 * Maps wire integers to roles; unrecognised values fall back to UNKNOWN.
 */
package com.jalrotra.remote

enum class RoleType(val wire: Int) {
    UNKNOWN(0),
    INPUT(1),
    OUTPUT(2);

    companion object {
        fun fromWire(v: Int) = entries.firstOrNull { it.wire == v } ?: UNKNOWN
    }
}
