package com.jalrotra.remote

/** Pairing `ConfigurationAck`: no fields; the TV sends it when it starts showing the code. */
class ConfigurationAck {
    fun encode(): ByteArray = EMPTY_BYTES

    /** All instances are equal, having no state. */
    override fun equals(other: Any?): Boolean = other is ConfigurationAck
    override fun hashCode(): Int = 0
    override fun toString(): String = "ConfigurationAck()"
}
