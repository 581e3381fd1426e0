package com.jalrotra.remote

import java.io.ByteArrayOutputStream

/**
 * proto `RemoteMessage`: the remote port's outer message, one set field per message.
 *
 * @param marker unused by the codec; it only gives subclasses such as ProfileMessage a
 *   constructor to call.
 */
abstract class RemoteMessage(@Suppress("UNUSED_PARAMETER") marker: Any?) {
    /** The whole RemoteMessage bytes (outer field included), ready for framing. */
    abstract fun encode(): ByteArray

    /** Field 1: the TV's feature bits and device info, answered by the client in kind. */
    data class Configure(val code1: Int, val deviceInfo: RemoteDeviceInfo) : RemoteMessage(null) {
        // device_info is always written, as RemoteEditInfo does for its nested message.
        override fun encode() = outer(1) {
            if (code1 != 0) writeVarintField(1, code1)
            writeBytesField(2, deviceInfo.encode())
        }
    }

    /** Field 2. */
    data class SetActive(val active: Int) : RemoteMessage(null) {
        override fun encode() = outer(2) { if (active != 0) writeVarintField(1, active) }
    }

    /** Field 3: the TV's complaint; [message] is the offending message it echoes, when present. */
    data class Error(val value: Boolean, val message: RemoteMessage?) : RemoteMessage(null) {
        override fun encode() = outer(3) {
            if (value) writeVarintField(1, 1)
            message?.let { writeBytesField(2, it.encode()) }
        }
    }

    /** Field 40 (`remote_start`); any field-40 payload decodes to this. */
    object StartedNotification : RemoteMessage(null) {
        override fun encode() = outer(40) { writeVarintField(1, 1) }
        override fun toString() = "StartedNotification"
    }

    /** Field 8; answered with a [PingResponse] carrying [val1]. */
    data class PingRequest(val val1: Int, val val2: Int) : RemoteMessage(null) {
        override fun encode() = outer(8) {
            if (val1 != 0) writeVarintField(1, val1)
            if (val2 != 0) writeVarintField(2, val2)
        }
    }

    /** Field 9. */
    data class PingResponse(val val1: Int) : RemoteMessage(null) {
        override fun encode() = outer(9) { if (val1 != 0) writeVarintField(1, val1) }
    }

    /** Field 10: one key event. */
    data class KeyInject(val keyCode: RemoteKeyCode, val direction: RemoteDirection) : RemoteMessage(null) {
        override fun encode() = outer(10) {
            if (keyCode.wire != 0) writeVarintField(1, keyCode.wire)
            if (direction.wire != 0) writeVarintField(2, direction.wire)
        }
    }

    /** Field 20: the TV's focused app and text field. A non-null part is written even when empty. */
    data class ImeKeyInject(val appInfo: RemoteAppInfo?, val textFieldStatus: RemoteTextFieldStatus?) : RemoteMessage(null) {
        override fun encode() = outer(20) {
            appInfo?.let { a ->
                // RemoteAppInfo has no encoder of its own: 1 counter, 10 label, 12 appPackage.
                val b = ByteArrayOutputStream().apply {
                    if (a.counter != 0) writeVarintField(1, a.counter)
                    if (a.label.isNotEmpty()) writeStringField(10, a.label)
                    if (a.appPackage.isNotEmpty()) writeStringField(12, a.appPackage)
                }.toByteArray()
                writeBytesField(1, b)
            }
            textFieldStatus?.let { writeBytesField(2, it.encode()) }
        }
    }

    /** Field 21: text edits, tagged with the IME and field counters last seen from the TV. */
    data class ImeBatchEdit(val imeCounter: Int, val fieldCounter: Int, val editInfo: List<RemoteEditInfo>) : RemoteMessage(null) {
        override fun encode() = outer(21) {
            if (imeCounter != 0) writeVarintField(1, imeCounter)
            if (fieldCounter != 0) writeVarintField(2, fieldCounter)
            editInfo.forEach { writeBytesField(3, it.encode()) }
        }
    }

    /** Field 22; [hasTextFieldStatus] says whether field 2 was present (and is written only then). */
    data class ImeShowRequest(val hasTextFieldStatus: Boolean, val textFieldStatus: RemoteTextFieldStatus?) : RemoteMessage(null) {
        override fun encode() = outer(22) {
            if (hasTextFieldStatus) writeBytesField(2, (textFieldStatus ?: RemoteTextFieldStatus()).encode())
        }
    }

    /** Field 50: the box's volume report. */
    data class SetVolumeLevel(val volumeLevel: Int, val volumeMax: Int, val volumeMuted: Boolean) : RemoteMessage(null) {
        override fun encode() = outer(50) {
            if (volumeMax != 0) writeVarintField(6, volumeMax)
            if (volumeLevel != 0) writeVarintField(7, volumeLevel)
            if (volumeMuted) writeVarintField(8, 1)
        }
    }

    /** A frame with no known field; [fieldNumber] is its first field's number, 0 when empty. */
    data class Unknown(val fieldNumber: Int) : RemoteMessage(null) {
        override fun encode(): ByteArray = EMPTY_BYTES
    }

    companion object {
        /**
         * The first known top-level field decides the type; fields before it are skipped and
         * later ones ignored. Truncated input throws IOException.
         */
        fun decode(bytes: ByteArray): RemoteMessage {
            var first: Int? = null
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                if (first == null) first = field
                if (wire == 2 && field in KNOWN) {
                    val (b, _) = readBytes(bytes, pos)
                    return body(field, b)
                }
                pos = skipField(bytes, pos, wire)
            }
            return Unknown(first ?: 0)
        }

        private val KNOWN = setOf(1, 2, 3, 8, 9, 10, 20, 21, 22, 40, 50)

        private fun body(number: Int, bytes: ByteArray): RemoteMessage = when (number) {
            1 -> configure(bytes)
            3 -> error(bytes)
            20 -> imeKeyInject(bytes)
            21 -> imeBatchEdit(bytes)
            22 -> imeShowRequest(bytes)
            40 -> StartedNotification
            else -> {
                // The rest are flat varint messages; missing fields read as 0.
                val v = varints(bytes)
                when (number) {
                    2 -> SetActive(v[1] ?: 0)
                    8 -> PingRequest(v[1] ?: 0, v[2] ?: 0)
                    9 -> PingResponse(v[1] ?: 0)
                    10 -> KeyInject(RemoteKeyCode(v[1] ?: 0), RemoteDirection.fromWire(v[2] ?: 0))
                    50 -> SetVolumeLevel(v[7] ?: 0, v[6] ?: 0, (v[8] ?: 0) != 0)
                    else -> Unknown(number)
                }
            }
        }

        /** Varint fields by number (last one wins); other wire types are skipped. */
        private fun varints(bytes: ByteArray): Map<Int, Int> {
            val out = HashMap<Int, Int>()
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when (wire) {
                    0 -> { val (v, p) = readVarint(bytes, pos); pos = p; out[field] = v.toInt() }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return out
        }

        private fun configure(bytes: ByteArray): Configure {
            var code1 = 0
            var info = RemoteDeviceInfo("", "", 0, "", "", "")
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; code1 = v.toInt() }
                    field == 2 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; info = RemoteDeviceInfo.decode(b) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return Configure(code1, info)
        }

        private fun error(bytes: ByteArray): Error {
            var value = false
            var message: RemoteMessage? = null
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; value = v != 0L }
                    field == 2 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; message = decode(b) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return Error(value, message)
        }

        private fun imeKeyInject(bytes: ByteArray): ImeKeyInject {
            var appInfo: RemoteAppInfo? = null
            var status: RemoteTextFieldStatus? = null
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; appInfo = RemoteAppInfo.decode(b) }
                    field == 2 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; status = RemoteTextFieldStatus.decode(b) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return ImeKeyInject(appInfo, status)
        }

        private fun imeBatchEdit(bytes: ByteArray): ImeBatchEdit {
            var imeCounter = 0
            var fieldCounter = 0
            val edits = ArrayList<RemoteEditInfo>()
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; imeCounter = v.toInt() }
                    field == 2 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; fieldCounter = v.toInt() }
                    field == 3 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; edits += RemoteEditInfo.decode(b) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return ImeBatchEdit(imeCounter, fieldCounter, edits)
        }

        private fun imeShowRequest(bytes: ByteArray): ImeShowRequest {
            var status: RemoteTextFieldStatus? = null
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 2 && wire == 2 -> { val (b, p) = readBytes(bytes, pos); pos = p; status = RemoteTextFieldStatus.decode(b) }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            return ImeShowRequest(status != null, status)
        }
    }
}

/** RemoteMessage bytes with [body] as the only top-level field, [field]. */
private inline fun outer(field: Int, body: ByteArrayOutputStream.() -> Unit): ByteArray {
    val inner = ByteArrayOutputStream().apply(body).toByteArray()
    return ByteArrayOutputStream().apply { writeBytesField(field, inner) }.toByteArray()
}
