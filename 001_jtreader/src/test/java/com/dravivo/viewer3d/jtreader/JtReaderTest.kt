/*
 * Builds small JT files in memory in three layouts (version 9 little-endian, and version 10 in
 * both byte orders) and runs them through JtReader. It then parses the output's TOC back to check
 * which segments each StreamType keeps. Variant.jt writes the file and Memory serves it as a
 * DataProvider. The pipe helper collects the result in Output and checks that the announced length
 * matches the bytes written. Variant.toc turns any output into (first id byte, segment type, data)
 * triples, so tests compare plain lists; ProductStructure output keeps the header with its TOC
 * behind it, while other stream types put their TOC at offset 0.
 */
package com.dravivo.viewer3d.jtreader

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class JtReaderTest {

    /**
     * tocLength is the value written into the TOC entry; it defaults to the data length, and
     * passing -1 writes that into the TOC while the full data is still placed in the file.
     */
    class Segment(val id: Int, val type: Int, val data: String, val tocLength: Int = data.length)

    /**
     * Serves the whole file from a byte array; the source map, when given, comes back as the
     * string's bytes, and otherwise as null, so the reader sees no map.
     */
    class Memory(private val file: ByteArray, private val sourceMap: String? = null) : DataProvider {
        override fun getSourceMap(byteOrder: ByteOrder) = sourceMap?.let { ByteBuffer.wrap(it.toByteArray()) }
        /**
         * The end is clamped to the file size, so a span reaching past the end gets only the bytes
         * that remain.
         */
        override fun getChunk(span: Span): ByteBuffer =
            ByteBuffer.wrap(file.copyOfRange(span.offset.toInt(), minOf(file.size, span.offset.toInt() + span.count)))
        override fun getChunks(spans: List<Span>) = spans.map { BufferEntry(getChunk(it)) }
        override fun getSize() = file.size.toLong()
    }

    /**
     * Records the length announced through setLength (-1 until it is called) and every written
     * byte, so pipe can compare the two.
     */
    class Output : JtOutputWriter {
        var announced = -1
        val bytes = ByteArrayOutputStream()
        override fun setLength(length: Int) { announced = length }
        override fun write(b: ByteArray, off: Int, len: Int) = bytes.write(b, off, len)
    }

    class Variant(val major: Int, val order: ByteOrder) {
        /**
         * 105 or 109 bytes: 75 for the padded version string, 5 for the bytes after it, 1
         * byte-order byte, a 4-byte int, the TOC offset of 4 or 8 bytes and a 16-byte id.
         */
        val headerSize = if (major < 10) 105 else 109

        /** A JT file: header, TOC right behind it, then the segments' data. */
        fun jt(segments: List<Segment>, version: String = "Version $major.5 JT", tocCount: Int = segments.size): ByteArray {
            // A count int plus one entry per segment of 16 id bytes, a 4- or 8-byte offset, and
            // length and type ints; for version 10 and the seven default segments that is 4 + 7 *
            // 32 = 228 bytes.
            val tocSize = 4 + segments.size * if (major < 10) 28 else 32
            // String lengths equal byte counts here only because every data string is ASCII.
            val b = ByteBuffer.allocate(headerSize + tocSize + segments.sumOf { it.data.length }).order(order)
            b.put(version.padEnd(75).toByteArray()).put(" \n\r\n ".toByteArray())
            // One byte-order byte, 1 for big-endian and 0 otherwise, then a zero int; every later
            // put follows the order the buffer was given.
            b.put(if (order == ByteOrder.BIG_ENDIAN) 1 else 0).putInt(0)
            putOffset(b, headerSize)
            // The header ends with id(1), the same bytes as segment 1's id; tocCount is written as
            // given, so a test can make it disagree with the entries that follow.
            b.put(id(1)).putInt(tocCount)
            var offset = headerSize + tocSize
            for (s in segments) {
                b.put(id(s.id))
                putOffset(b, offset)
                // The type sits in the top byte of the int, so 0x11 is written as 0x11000000, and
                // toc reads it back with ushr 24.
                b.putInt(s.tocLength).putInt(s.type shl 24)
                offset += s.data.length
            }
            segments.forEach { b.put(it.data.toByteArray()) }
            return b.array()
        }

        private fun putOffset(b: ByteBuffer, offset: Int) {
            if (major < 10) b.putInt(offset) else b.putLong(offset.toLong())
        }

        /** The TOC of a written stream at tocAt: each entry's first id byte, segment type and the data it points to. */
        fun toc(stream: ByteArray, tocAt: Int): List<Triple<Int, Int, String>> {
            val b = ByteBuffer.wrap(stream).order(order).position(tocAt)
            return List(b.int) {
                val id = ByteArray(16).also { b.get(it) }
                // Offsets take 4 bytes before version 10 and 8 bytes from 10 on; the long is
                // narrowed to Int.
                val offset = if (major < 10) b.int else b.long.toInt()
                val length = b.int
                // The type int comes after the length, in the written order; the data is read from
                // this same stream at the entry's offset and length.
                Triple(id[0].toInt() and 0xff, b.int ushr 24, String(stream, offset, length))
            }
        }
    }

    companion object {
        val variants = listOf(Variant(9, ByteOrder.LITTLE_ENDIAN), Variant(10, ByteOrder.LITTLE_ENDIAN), Variant(10, ByteOrder.BIG_ENDIAN))

        val segments = listOf(
            Segment(1, 0x01, "logical scene graph"), Segment(2, 0x06, "shape"), Segment(3, 0x08, "shape LOD1"),
            Segment(4, 0x03, "pmi"), Segment(5, 0x11, "xt brep"), Segment(6, 0x04, "metadata"),
            Segment(7, 0x17, "smart topology")
        )

        /**
         * Every one of the 16 bytes is n, so the first byte alone identifies a segment in toc's
         * results.
         */
        fun id(n: Int) = ByteArray(16) { n.toByte() }

        fun ids(vararg n: Int): Set<UUID> = JtUtils.parseSegmentIds(n.map { id(it) }.reduce(ByteArray::plus))

        fun pipe(file: ByteArray, type: StreamType, ids: Set<UUID>? = null, sourceMap: String? = null): ByteArray {
            val out = Output()
            JtReader(Memory(file, sourceMap)).pipe(type, out, ids)
            // Every pipe call checks that setLength announced exactly the number of bytes then
            // written.
            assertEquals(out.bytes.size(), out.announced)
            return out.bytes.toByteArray()
        }
    }

    @Test
    fun productStructureIsHeaderTocAndSceneGraph() {
        for (v in variants) {
            val file = v.jt(segments)
            val out = pipe(file, StreamType.ProductStructure)
            // The output's first headerSize bytes equal the input header, and the TOC behind it
            // lists only the scene graph segment.
            assertArrayEquals(file.copyOf(v.headerSize), out.copyOf(v.headerSize))
            assertEquals(listOf(Triple(1, 0x01, "logical scene graph")), v.toc(out, v.headerSize))

            // With a source map the TOC gets a second entry (first id byte 0x92, type 0x50) whose
            // data is the map's 10 bytes at the very end of the output.
            val withMap = pipe(file, StreamType.ProductStructure, sourceMap = "source map")
            assertEquals(listOf(Triple(1, 0x01, "logical scene graph"), Triple(0x92, 0x50, "source map")),
                v.toc(withMap, v.headerSize))
            assertEquals("source map", String(withMap, withMap.size - 10, 10))
        }
    }

    @Test
    fun eachStreamTypeSelectsItsSegments() {
        for (v in variants) {
            val file = v.jt(segments)
            fun selected(type: StreamType, ids: Set<UUID>?) = v.toc(pipe(file, type, ids), 0).map { it.first }

            // Without ids Shapes keeps only segment 2; segment 3 (type 0x08) and segment 7 (type
            // 0x17) are not chosen by default.
            assertEquals(listOf(2), selected(StreamType.Shapes, null))
            // Shapes keeps 3 and 7 but not 4 (type 0x03), so a listed id does not pull a segment
            // into every stream type.
            assertEquals(listOf(3, 7), selected(StreamType.Shapes, ids(3, 7, 4)))
            // Pmi and Metadata select nothing without ids, and with ids each keeps only its own
            // type: 4 for Pmi, 6 for Metadata.
            assertEquals(listOf<Int>(), selected(StreamType.Pmi, null))
            assertEquals(listOf(4), selected(StreamType.Pmi, ids(4, 6)))
            assertEquals(listOf(5), selected(StreamType.XT, null))
            assertEquals(listOf<Int>(), selected(StreamType.Metadata, null))
            assertEquals(listOf(6), selected(StreamType.Metadata, ids(6, 4)))
            assertEquals(Triple(6, 0x04, "metadata"), v.toc(pipe(file, StreamType.Metadata, ids(6)), 0)[0])
        }
    }

    @Test
    fun readChunkedGivesOneStreamPerSegment() {
        for (v in variants) {
            // shapes 3 and 8 and the XT segment, which ends the file, have no length in the TOC; pmi lies between 3 and 8
            val file = v.jt(segments.take(2) + listOf(Segment(3, 0x06, "a longer shape", -1), segments[3],
                Segment(8, 0x06, "last shape!", -1), Segment(5, 0x11, "xt brep", -1)))
            val reader = JtReader(Memory(file))
            // Joins the bytes of every entry of one chunked stream so the TOC helpers can read
            // them as one array.
            fun bytes(stream: List<BufferEntry>) =
                stream.map { JtUtils.createByteArrayInputStream(it).readAllBytes() }.reduce(ByteArray::plus)

            val lsg = reader.readChunked(StreamType.ProductStructure, null).map(::bytes)
            assertEquals(1, lsg.size)
            assertArrayEquals(file.copyOf(v.headerSize), lsg[0].copyOf(v.headerSize))
            assertEquals(listOf(Triple(1, 0x01, "logical scene graph")), v.toc(lsg[0], v.headerSize))

            // Each shape becomes its own stream with a one-entry TOC, and 3 and 8 come out whole
            // despite their TOC length of -1. Their data ends where the next segment in the file
            // starts, even a pmi segment. The expected order 2, 8, 3 is not file order; it matches
            // data lengths of 5, 11 and 14 bytes.
            val shapes = reader.readChunked(StreamType.Shapes, null).map { v.toc(bytes(it), 0) }
            assertEquals(listOf(listOf(Triple(2, 0x06, "shape")), listOf(Triple(8, 0x06, "last shape!")),
                listOf(Triple(3, 0x06, "a longer shape"))), shapes)
            // XT, the last segment in the file and without a TOC length, runs to the end of the
            // file.
            assertEquals(listOf(Triple(5, 0x11, "xt brep")), v.toc(bytes(reader.readChunked(StreamType.XT, null)[0]), 0))
            // pipe gives file order, 2, 3, 8, unlike readChunked above.
            assertEquals(listOf(Triple(2, 0x06, "shape"), Triple(3, 0x06, "a longer shape"), Triple(8, 0x06, "last shape!")),
                v.toc(pipe(file, StreamType.Shapes), 0))
        }
    }

    @Test
    fun segmentIdsParseAlikeFromEverySource() {
        // Segment 5's id appears twice. The parsed set keeps it once, in first-seen order, and
        // reads each 16-byte group as one UUID.
        val body = id(5) + id(9) + id(5)
        val expected = listOf(UUID.fromString("05050505-0505-0505-0505-050505050505"), UUID.fromString("09090909-0909-0909-0909-090909090909"))
        assertEquals(expected, JtUtils.parseSegmentIds(body).toList())
        assertEquals(expected, JtUtils.parseSegmentIds(ByteBuffer.wrap(body)).toList())
        assertEquals(expected, JtUtils.parseSegmentIds(body.inputStream()).toList())

        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3))
        // The position moves to 1, yet the stream below still yields all three bytes, so reading
        // does not start at the buffer's position.
        buffer.get()
        assertArrayEquals(byteArrayOf(1, 2, 3), JtUtils.createByteArrayInputStream(buffer).readAllBytes())
        // With a BufferEntry, offset 1 and length 1 select only the byte 2.
        assertArrayEquals(byteArrayOf(2), JtUtils.createByteArrayInputStream(BufferEntry(buffer, 1, 1)).readAllBytes())
    }

    @Test
    fun invalidFilesAreRejected() {
        val v = variants[1]
        // Each file breaks one header rule: it is cut to 60 bytes, short of the header; its
        // version string has no number; byte 79, the last of the five after the padded version, is
        // changed; or its TOC count of 1000 or -1 cannot match seven entries.
        val invalid = listOf(
            v.jt(segments).copyOf(60),
            v.jt(segments, version = "Version JT"),
            v.jt(segments).also { it[79] = 'x'.code.toByte() },
            v.jt(segments, tocCount = 1000),
            v.jt(segments, tocCount = -1)
        )
        for (file in invalid) {
            assertThrows(InvalidJtException::class.java) { pipe(file, StreamType.ProductStructure) }
        }
    }
}
