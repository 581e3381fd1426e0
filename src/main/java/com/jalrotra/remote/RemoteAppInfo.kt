/*
 * Decodes protobuf bytes into a RemoteAppInfo. It reads each tag and dispatches on field number
 * and wire type. Anything unmatched goes to skipField, so the position still advances. Fields
 * absent from the input keep their defaults, so empty bytes yield counter 0 and two empty strings.
 */
package com.jalrotra.remote

/** proto `RemoteAppInfo`. */
data class RemoteAppInfo(
    val counter: Int = 0,        // RemoteAppInfo.counter           (field 1, varint)
    val label: String = "",      // RemoteAppInfo.label             (field 10, string)
    val appPackage: String = ""  // RemoteAppInfo.appPackage        (field 12, string)
) {
    companion object {
        fun decode(bytes: ByteArray): RemoteAppInfo {
            var counter = 0
            var label = ""
            var appPackage = ""
            var pos = 0
            while (pos < bytes.size) {
                val (tag, p1) = readVarint(bytes, pos); pos = p1
                val field = (tag ushr 3).toInt(); val wire = (tag and 7).toInt()
                when {
                    field == 1 && wire == 0 -> {
                        val (v, p) = readVarint(bytes, pos); pos = p; counter = v.toInt()
                    }
                    // Field 10 with wire type 2 arrives as tag 82, which is (10 shl 3) or 2.
                    field == 10 && wire == 2 -> {
                        val (s, p) = readString(bytes, pos); pos = p; label = s
                    }
                    field == 12 && wire == 2 -> {
                        val (s, p) = readString(bytes, pos); pos = p; appPackage = s
                    }
                    else -> pos = skipField(bytes, pos, wire)
                }
            }
            // A field seen twice keeps its last value, because each match overwrites the local.
            return RemoteAppInfo(counter, label, appPackage)
        }
    }
}
