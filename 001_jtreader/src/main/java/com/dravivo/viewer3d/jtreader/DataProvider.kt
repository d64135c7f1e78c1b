/*
 * Source of raw JT file bytes: single chunks, batches of spans, the file size, and an optional
 * source map buffer in a given byte order.
 */
package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer
import java.nio.ByteOrder

interface DataProvider {
    @Throws(Exception::class)
    fun getSourceMap(byteOrder: ByteOrder): ByteBuffer?
    @Throws(Exception::class)
    fun getChunk(span: Span): ByteBuffer
    @Throws(Exception::class)
    fun getChunks(spans: List<Span>): List<BufferEntry>
    @Throws(Exception::class)
    fun getSize(): Long
}
