package com.jalrotra.remote

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Both TV ports frame each protobuf message as a varint length followed by that many bytes. */
object AndroidTvFraming {
    /** Blocks for one whole frame; EOFException when the stream ends before or inside it. */
    fun readFrame(input: InputStream): ByteArray {
        var len = 0L
        var shift = 0
        while (true) {
            val b = input.read()
            if (b < 0) throw EOFException(if (shift == 0) "end of stream" else "end of stream in frame length")
            if (shift >= 35) throw IOException("malformed frame length")
            len = len or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) break
            shift += 7
        }
        val frame = ByteArray(len.toInt())
        var off = 0
        while (off < frame.size) {
            val n = input.read(frame, off, frame.size - off)
            if (n < 0) throw EOFException("end of stream after $off of ${frame.size} frame bytes")
            off += n
        }
        return frame
    }

    /** Writes prefix and payload in one write, so a frame is never split across writes, then flushes. */
    fun writeFrame(output: OutputStream, payload: ByteArray) {
        val buf = ByteArrayOutputStream(payload.size + 5)
        writeVarint(buf, payload.size.toLong())
        buf.write(payload, 0, payload.size)
        output.write(buf.toByteArray())
        output.flush()
    }
}
