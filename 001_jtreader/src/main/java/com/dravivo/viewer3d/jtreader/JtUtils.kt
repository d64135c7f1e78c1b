/*
 * Splits a byte body into consecutive fixed-size GUIDs, returned as UUIDs, and wraps a buffer's
 * backing array as an input stream.
 */
package com.dravivo.viewer3d.jtreader

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.LinkedHashSet
import java.util.UUID

object JtUtils {

    fun parseSegmentIds(body: ByteArray): Set<UUID> = parseSegmentIds(ByteBuffer.wrap(body))

    fun parseSegmentIds(body: ByteBuffer): Set<UUID> {
        // Keeps insertion order and stores a repeated id only once.
        val ids: LinkedHashSet<UUID> = LinkedHashSet()
        // If the body ends in a partial GUID, get throws BufferUnderflowException.
        while (body.hasRemaining()) {
            val id = ByteArray(Constants.TocEntry_GUIDSize)
            body.get(id)
            val uuid = ByteBuffer.wrap(id).let { UUID(it.long, it.long) }
            ids.add(uuid)
        }
        return ids
    }

    fun parseSegmentIds(body: InputStream): Set<UUID> {
        return parseSegmentIds(body.readAllBytes())
    }

    fun createByteArrayInputStream(buf:ByteBuffer):ByteArrayInputStream{
        // Rewinding sets the position to zero, so the stream runs from the buffer's start up to
        // its limit.
        buf.rewind()
        return ByteArrayInputStream(buf.array(), buf.arrayOffset(), buf.remaining())
    }

    fun createByteArrayInputStream(entry:BufferEntry):ByteArrayInputStream{
        return ByteArrayInputStream(entry.buffer.array(), entry.offset, entry.length)
    }
}
