package com.jalrotra.remote

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Readable protobuf field dump for logs; knows no schema and never throws. */
object AndroidTvProtoDump {
    private const val MAX_DEPTH = 8

    /**
     * One line per field: `#field wiretype value`. A length-delimited body is shown as printable
     * text, else as an indented nested dump when it parses as a message, else as hex.
     */
    fun dump(bytes: ByteArray): String {
        if (bytes.isEmpty()) return "(empty)"
        val sb = StringBuilder()
        dumpInto(sb, bytes, "", 0)
        return sb.toString().trimEnd('\n')
    }

    private fun dumpInto(sb: StringBuilder, bytes: ByteArray, indent: String, depth: Int) {
        var pos = 0
        while (pos < bytes.size) {
            try {
                val (tag, p1) = readVarint(bytes, pos)
                val field = tag ushr 3; val wire = (tag and 7).toInt()
                when (wire) {
                    0 -> { val (v, p) = readVarint(bytes, p1); sb.append("$indent#$field varint $v\n"); pos = p }
                    1, 5 -> {
                        val end = skipField(bytes, p1, wire)
                        sb.append("$indent#$field fixed${if (wire == 1) 64 else 32} 0x${hex(bytes.copyOfRange(p1, end).reversedArray())}\n")
                        pos = end
                    }
                    2 -> {
                        val (b, p) = readBytes(bytes, p1); pos = p
                        val text = text(b)
                        when {
                            text != null -> sb.append("$indent#$field bytes(${b.size}) \"$text\"\n")
                            depth < MAX_DEPTH && parses(b) -> {
                                sb.append("$indent#$field message(${b.size}) {\n")
                                dumpInto(sb, b, "$indent  ", depth + 1)
                                sb.append("$indent}\n")
                            }
                            else -> sb.append("$indent#$field bytes(${b.size}) ${hex(b)}\n")
                        }
                    }
                    else -> { sb.append("$indent#$field wire type $wire (unsupported) at offset $pos; rest: ${hex(bytes.copyOfRange(pos, bytes.size))}\n"); return }
                }
            } catch (e: Exception) {
                sb.append("${indent}truncated/malformed at offset $pos (${bytes.size} bytes): ${e.message}\n")
                return
            }
        }
    }

    /** True when [b] is non-empty and reads as a clean sequence of fields to its very end. */
    private fun parses(b: ByteArray): Boolean {
        if (b.isEmpty()) return false
        var pos = 0
        return try {
            while (pos < b.size) {
                val (tag, p1) = readVarint(b, pos)
                if (tag ushr 3 == 0L) return false
                pos = skipField(b, p1, (tag and 7).toInt())
            }
            true
        } catch (e: Exception) { false }
    }

    /** The body as text when it is valid UTF-8 without control characters, else null. */
    private fun text(b: ByteArray): String? {
        if (b.isEmpty()) return ""
        val s = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
        } catch (e: CharacterCodingException) { return null }
        return if (s.any { Character.isISOControl(it) }) null else s
    }

    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
