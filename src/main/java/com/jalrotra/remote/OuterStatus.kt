/*
 * Status codes with their wire values; any unlisted code, such as 500, decodes to UNKNOWN.
 */
package com.jalrotra.remote

enum class OuterStatus(val wire: Int) {
    UNKNOWN(0), OK(200), ERROR(400), BAD_CONFIGURATION(401), BAD_SECRET(402);
    companion object { fun fromWire(v: Int) = entries.firstOrNull { it.wire == v } ?: UNKNOWN }
}
