package com.dravivo.viewer3d.jtreader

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.LinkedHashSet
import java.util.UUID

object JtUtils {

    fun parseSegmentIds(body: ByteArray): Set<UUID> = parseSegmentIds(ByteBuffer.wrap(body))

    /**
     * Remaining bytes must be a multiple of 16, or get throws BufferUnderflowException mid-loop.
     */
    fun parseSegmentIds(body: ByteBuffer): Set<UUID> {
        var i = 0
        // Keeps first-seen order and silently drops repeated IDs.
        val ret: LinkedHashSet<UUID> = LinkedHashSet()
        while (body.hasRemaining()) {
            val tmp = ByteArray(Constants.TocEntry_GUIDSize)
            body.get(tmp)
            val uuid = ByteBuffer.wrap(tmp).let { UUID(it.long, it.long) }
            ret.add(uuid)
        }
        return ret
    }

    fun parseSegmentIds(body: InputStream): Set<UUID> {
        val bs = body.readAllBytes()
        return parseSegmentIds(bs)
    }

    fun createByteArrayInputStream(buf:ByteBuffer):ByteArrayInputStream{
        // Rewind resets position to zero, so the stream covers the whole buffer up to its limit.
        // The buffer must be array-backed.
        buf.rewind()
        return ByteArrayInputStream(buf.array(), buf.arrayOffset(), buf.remaining())
    }

    fun createByteArrayInputStream(entry:BufferEntry):ByteArrayInputStream{
        return ByteArrayInputStream(entry.buffer.array(), entry.offset, entry.length)
    }
}
