/*
 * Converts device details to and from protobuf wire bytes for the nested message a Configure
 * carries. encode appends fields 1 to 6 in number order and leaves out empty strings and a zero
 * unknown1. decode walks the tags back, reads each known field that has its expected wire type and
 * skips the rest. Every omitted field therefore comes back as its default, and a round trip gives
 * an equal object.
 */
package com.jalrotra.remote

import java.io.ByteArrayOutputStream

/** proto `RemoteDeviceInfo`, sent inside Configure. */
data class RemoteDeviceInfo(
    val model: String,       // field 1
    val vendor: String,      // field 2
    val unknown1: Int,       // field 3, varint
    val unknown2: String,    // field 4
    val packageName: String, // field 5
    val appVersion: String,  // field 6
) {
    /** Zero and empty fields are left out; decode() gives them back as 0 and "". */
    fun encode(): ByteArray {
        val o = ByteArrayOutputStream()
        if (model.isNotEmpty()) writeStringField(o, 1, model)
        if (vendor.isNotEmpty()) writeStringField(o, 2, vendor)
        if (unknown1 != 0) writeVarintField(o, 3, unknown1)
        if (unknown2.isNotEmpty()) writeStringField(o, 4, unknown2)
        if (packageName.isNotEmpty()) writeStringField(o, 5, packageName)
        if (appVersion.isNotEmpty()) writeStringField(o, 6, appVersion)
        return o.toByteArray()
    }

    companion object {
        fun decode(bytes: ByteArray): RemoteDeviceInfo {
            var model = ""; var vendor = ""; var unknown1 = 0; var unknown2 = ""; var packageName = ""; var appVersion = ""
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                // A tag packs the field number and wire type as field << 3 | wire; for example tag
                // 0x2A is field 5 with wire type 2.
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                // A known field with an unexpected wire type is skipped like an unknown one.
                when {
                    // A repeated field overwrites the earlier value, so the last one wins.
                    field == 1 && wire == 2 -> { val (s, p) = readString(bytes, pos); pos = p; model = s }
                    field == 2 && wire == 2 -> { val (s, p) = readString(bytes, pos); pos = p; vendor = s }
                    // toInt keeps only the low 32 bits of the varint value.
                    field == 3 && wire == 0 -> { val (v, p) = readVarint(bytes, pos); pos = p; unknown1 = v.toInt() }
                    field == 4 && wire == 2 -> { val (s, p) = readString(bytes, pos); pos = p; unknown2 = s }
                    field == 5 && wire == 2 -> { val (s, p) = readString(bytes, pos); pos = p; packageName = s }
                    field == 6 && wire == 2 -> { val (s, p) = readString(bytes, pos); pos = p; appVersion = s }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            // Skipped fields are dropped, so calling encode() on the result does not reproduce
            // them.
            return RemoteDeviceInfo(model, vendor, unknown1, unknown2, packageName, appVersion)
        }
    }
}
