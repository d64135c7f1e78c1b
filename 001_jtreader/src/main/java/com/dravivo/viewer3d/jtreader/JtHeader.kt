/*
 * Reads the byte order flag and the TOC offset from a JT file header after skipping the 80-byte
 * version field. A flag of 1 means big-endian and any other value means little-endian. The order
 * is set on the buffer itself, and JtReader reuses it for all later chunks.
 */
package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer
import java.nio.ByteOrder

class JtHeader(headerChunk: ByteBuffer, version: JtVersion) {

    val tocOffset: Long

    init {
        headerChunk.position(headerChunk.position() + Constants.FileHeader_VersionSize)

        val isBigEndian = headerChunk.get().toInt() == 1
        headerChunk.order(if (isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)

        headerChunk.int // skipping empty field

        tocOffset = if (version.jtMajor < 10) {
            headerChunk.int.toLong()
        } else {
            headerChunk.long
        }
    }
}
