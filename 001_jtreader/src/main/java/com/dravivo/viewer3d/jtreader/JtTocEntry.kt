/*
 * Parses one table-of-contents entry at the buffer's position: an id with its UUID, a segment
 * offset, a length, and attributes whose top byte picks the SegmentType.
 */
package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Define ToC segment
 */
class JtTocEntry {
    var id: ByteArray? = null
    var uuid: UUID? = null

    var offset: Long = -1

    var length: Int = -1

    var attributes: Int = -1
    var segmentType: SegmentType = SegmentType.Unknown

    var size:Int = -1

    fun parse(tocChunk: ByteBuffer, version: JtVersion) {
        val start = tocChunk.position()
        id = ByteArray(Constants.TocEntry_GUIDSize).also { tocChunk.get(it) }
        // The 16 raw bytes, read as in JtUtils.parseSegmentIds, so both UUIDs match.
        uuid = ByteBuffer.wrap(id).let { UUID(it.long, it.long) }

        // Major versions below 10 store a 4-byte offset, and later ones store an 8-byte long.
        offset = if (version.jtMajor < 10) {
            tocChunk.int.toLong()
        } else {
            tocChunk.long
        }

        length = tocChunk.int
        attributes = tocChunk.int

        // bits 24-31
        segmentType = SegmentType.getEnum(attributes.shr(24).and(0xff))
        // These are the bytes this entry consumed, which change with the offset width.
        size = tocChunk.position() - start
    }
}
