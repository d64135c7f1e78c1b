/*
 * Rebuilds a JT byte stream holding only the segments chosen for a stream type, reading through a
 * DataProvider. readJtInfo reads the version, header and table of contents, and includeSegment
 * picks entries. The table is then rewritten with offsets that fit the new layout, and the segment
 * bytes are fetched in a single getChunks call. readCore joins everything into one stream that
 * pipe hands to a JtOutputWriter, while readChunked returns one stream per segment. Each call
 * reads the header and table again, since nothing is cached between calls.
 */
@file:JvmName("JtReaderKt")

package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Sixteen-byte id that addSourceMapEntry gives the appended entry; constructEntriesStream writes
 * it into the table byte for byte.
 */
val PartitionSourceMapId = byteArrayOf(
    0x92.toByte(), 0xe0.toByte(), 0x66, 0xfc.toByte(), 0x89.toByte(), 0xbf.toByte(), 0x1d, 0x4a, 0xaf.toByte(), 0xf2.toByte(), 0x0e, 0x17,
    0x4f, 0x72, 0xde.toByte(), 0x45
)

class JtReader(private val dataProvider: DataProvider) {

    // The total length from readCore goes to setLength before any write. Chunks are then written
    // in the order readCore built them: header, table, segments, source map.
    fun pipe(streamType: StreamType, writer: JtOutputWriter, segmentIds: Set<UUID>?) {
        val (chunks, length) = readCore(streamType, segmentIds)

        writer.setLength(length)
        for (buffer: BufferEntry in chunks) {
            writer.write(buffer.buffer.array(), buffer.offset, buffer.length)
        }
    }

    // Returns the chunks with their total byte count. segmentOffset tracks the new layout: it
    // starts at 4 for the count field, adds each kept entry's size, adds the header size for
    // ProductStructure, and then each segment length inside constructEntriesStream. Example at
    // version 9.5 with one LSG entry of size 28 and length 500: 4 + 28 + 105 = 137 is written as
    // its offset, and 637 is returned.
    private fun readCore(streamType: StreamType, segmentIds: Set<UUID>?): Pair<List<BufferEntry>, Int> {
        val jtInfo = readJtInfo()

        var segmentOffset = Constants.FileHeader_EmptyFieldSize
        val entries = ArrayList<JtTocEntry>()
        val offsets = ArrayList<Long>()

        // parse is called on the same tocChunk once per index. offsets records every entry, kept
        // or not, so nextOffset can see all of them.
        for (i in 0 until jtInfo.tocCount) {
            val entry = JtTocEntry()
            entry.parse(jtInfo.tocChunk, jtInfo.jtVersion)
            offsets.add(entry.offset)

            if (includeSegment(entry, streamType, segmentIds)) {
                entries.add(entry)
                segmentOffset += entry.size
            }
        }

        // Unknown lengths are resolved only after the loop, because nextOffset needs the offsets
        // of every entry, including later ones.
        for (entry in entries) {
            if (entry.length == -1) {
                entry.length = (nextOffset(entry, offsets) - entry.offset).toInt()
            }
        }

        val chunks = ArrayList<BufferEntry>()
        var sourceMapBuffer: ByteBuffer? = null

        // Add part information and source map entry for sections
        if (streamType == StreamType.ProductStructure) {
            // Only the ProductStructure stream carries the file header, so only here does the
            // header size shift the segment offsets.
            segmentOffset += jtInfo.headerSize
            chunks.add(BufferEntry(jtInfo.headerChunk))

            // The source map is requested in the file's byte order, which JtHeader set on the
            // header chunk.
            sourceMapBuffer = dataProvider.getSourceMap(jtInfo.headerChunk.order())
            if (sourceMapBuffer != null) {
                segmentOffset = addSourceMapEntry(entries, sourceMapBuffer, segmentOffset)
            }
        }

        val tocEntrySize = getTocEntrySize(jtInfo.jtVersion)

        // entries already include the source map entry, if any
        val tocBuffer = ByteBuffer.wrap(ByteArray(entries.size * tocEntrySize + Constants.TocEntryCountSize))
        tocBuffer.order(jtInfo.headerChunk.order())

        // The offsets written here count from the start of the new stream, not from the input
        // file.
        segmentOffset = constructEntriesStream(entries, jtInfo.jtVersion, segmentOffset, tocBuffer)
        chunks.add(BufferEntry(tocBuffer))

        // The source map entry is not read from the data provider
        val streamAmount = entries.size - if (sourceMapBuffer != null) 1 else 0

        // The source map entry sits last in entries, so taking the first streamAmount entries
        // leaves it out. The spans use the original file offsets.
        val spans = ArrayList<Span>(streamAmount)
        for (i in 0 until streamAmount) {
            val entry = entries[i]
            spans.add(Span(entry.offset, entry.length))
        }

        chunks.addAll(dataProvider.getChunks(spans))

        // Appended last, to match the last table position that addSourceMapEntry gave it.
        if (sourceMapBuffer != null) {
            chunks.add(BufferEntry(sourceMapBuffer))
        }

        return Pair(chunks, segmentOffset)
    }

    /**
     * Reads every included segment as its own stream. The logical scene graph segment comes first,
     * the others follow ordered by their length.
     */
    fun readChunked(streamType: StreamType, segmentIds: Set<UUID>?): List<List<BufferEntry>> {
        // Each result list holds the header (LSG only), a one-entry table and the segment bytes.
        // The table offset is the list's own byte count before the segment, e.g. 4 + 105 + 28 =
        // 137 for an LSG entry of size 28 at version 9.5.
        val jtInfo = readJtInfo()

        val tocEntrySize = getTocEntrySize(jtInfo.jtVersion)

        var lsgTuple: Pair<ArrayList<BufferEntry>, Span>? = null
        val tuples = ArrayList<Pair<ArrayList<BufferEntry>, Span>>()

        var anyUnknownLength = false

        val entries = ArrayList<JtTocEntry>()
        val offsets = ArrayList<Long>()

        for (i in 0 until jtInfo.tocCount) {
            val entry = JtTocEntry()
            entry.parse(jtInfo.tocChunk, jtInfo.jtVersion)
            offsets.add(entry.offset)

            if (includeSegment(entry, streamType, segmentIds)) {
                entries.add(entry)

                if (entry.length == -1) {
                    anyUnknownLength = true
                }
            }
        }

        // nextOffset does not depend on list order. This sort only decides the order among
        // segments of equal length, because the later sortBy by count is stable.
        if (anyUnknownLength) {
            entries.sortBy { it.offset }
        }

        for (entry in entries) {
            if (entry.length == -1) {
                entry.length = (nextOffset(entry, offsets) - entry.offset).toInt()
            }

            val chunks = ArrayList<BufferEntry>()
            var length = Constants.FileHeader_EmptyFieldSize
            val span = Span(entry.offset, entry.length)

            val isLsg: Boolean = entry.segmentType == SegmentType.LogicalSceneGraph

            if (isLsg) {
                length += jtInfo.headerSize
                chunks.add(BufferEntry(jtInfo.headerChunk))
            }

            length += entry.size
            val tocBuffer = ByteBuffer.wrap(ByteArray(tocEntrySize + Constants.TocEntryCountSize))
            tocBuffer.order(jtInfo.headerChunk.order())
            // The returned end offset is not needed, because each list holds one segment.
            constructEntriesStream(arrayListOf(entry), jtInfo.jtVersion, length, tocBuffer)

            chunks.add(BufferEntry(tocBuffer))

            if (isLsg) {
                // If several LSG entries are included, each one overwrites lsgTuple, so only the
                // last one is returned.
                lsgTuple = Pair(chunks, span)
            } else {
                tuples.add(Pair(chunks, span))
            }
        }

        // Smaller segments come first, both in the request and in the result.
        tuples.sortBy { it.second.count }

        val spans = ArrayList<Span>()
        val lsgExists = lsgTuple != null
        if (lsgExists) {
            spans.add(lsgTuple!!.second)
        }

        for (tuple in tuples) {
            spans.add(tuple.second)
        }

        val chunks = dataProvider.getChunks(spans)
        // Results are matched to tuples by index, so getChunks has to return one buffer per span
        // in request order.
        assertEqual(chunks.size, if (lsgExists) tuples.size + 1 else tuples.size)

        val result = ArrayList<List<BufferEntry>>()
        if (lsgExists) {
            lsgTuple!!.first.add(chunks[0])
            result.add(lsgTuple.first)
        }

        for (i in 0 until tuples.size) {
            // When an LSG exists, chunk 0 belongs to it, so the other tuples are shifted by one.
            tuples[i].first.add(chunks[if(lsgExists) i + 1 else i])
            result.add(tuples[i].first)
        }

        return result
    }

    /** Where the segment of unknown length ends: at the next segment of any type, else at the end of the file. */
    private fun nextOffset(entry: JtTocEntry, offsets: List<Long>): Long {
        // Example: with offsets 500, 2000 and 3000 and an entry at 1000, this returns 2000, so the
        // length becomes 1000. Excluded entries count as boundaries too.
        return offsets.filter { it > entry.offset }.minOrNull() ?: dataProvider.getSize()
    }

    // Appends a table entry for the DataProvider's source map. Its offset stays 0, because
    // constructEntriesStream writes the real offset. The segment type goes into the top byte of
    // attributes through the 24-bit shift. Its size is copied from entries[0], so the list must
    // not be empty. Returns the offset grown by that size.
    private fun addSourceMapEntry(
        entries: ArrayList<JtTocEntry>,
        byteBuffer: ByteBuffer,
        _segmentOffset: Int
    ): Int {
        var segmentOffset = _segmentOffset
        val sourceMapEntry = JtTocEntry()

        sourceMapEntry.offset = 0
        sourceMapEntry.id = PartitionSourceMapId
        sourceMapEntry.length = byteBuffer.array().size
        sourceMapEntry.attributes = SegmentType.PartitionSourceMap.segmentTypeValue shl 24
        sourceMapEntry.size = entries[0].size

        entries.add(sourceMapEntry)
        segmentOffset += sourceMapEntry.size
        return segmentOffset
    }

    // Writes the count, then each entry's id, offset, length and attributes, with a 4-byte offset
    // below major version 10 and an 8-byte one from 10 on. Each offset starts where the previous
    // segment ends. The caller sizes tocBuffer as 4 plus entries times entry size, e.g. 4 + 2 × 28
    // = 60 for two version 9.5 entries. That size assumes 16-byte ids.
    private fun constructEntriesStream(entries: List<JtTocEntry>, version: JtVersion, _segmentOffset: Int, tocBuffer: ByteBuffer): Int{
        var segmentOffset = _segmentOffset
        tocBuffer.putInt(entries.size)

        for (entry in entries) {
            tocBuffer.put(entry.id)
            if (version.jtMajor < 10) {
                tocBuffer.putInt(segmentOffset)
            } else {
                tocBuffer.putLong(segmentOffset.toLong())
            }

            tocBuffer.putInt(entry.length)
            tocBuffer.putInt(entry.attributes)

            segmentOffset += entry.length
        }
        return segmentOffset
    }

    // The version is read first because it decides the header size. The header chunk is then read
    // again from offset 0, so JtHeader skips those 80 bytes itself. Every chunk is checked for its
    // exact size and set to the header's byte order.
    private fun readJtInfo(): JtInfo {
        val versionChunk = dataProvider.getChunk(Span(0, Constants.FileHeader_VersionSize))
        assertEqual(versionChunk.remaining(), Constants.FileHeader_VersionSize)

        val version = JtVersion(versionChunk)

        val headerLength = getHeaderSize(version)
        val headerChunk: ByteBuffer = dataProvider.getChunk(Span(0, headerLength))
        assertEqual(headerChunk.remaining(), headerLength)

        val jtHeader = JtHeader(headerChunk, version)

        val tocEntryCountChunk = dataProvider.getChunk(Span(jtHeader.tocOffset, Constants.TocEntryCountSize))
        assertEqual(tocEntryCountChunk.remaining(), Constants.TocEntryCountSize)
        tocEntryCountChunk.order(headerChunk.order())

        val tocCount = tocEntryCountChunk.int
        val tocSizeLong = tocCount.toLong() * getTocEntrySize(version)
        // Rejects a negative count, a table larger than Int.MAX_VALUE, or a table ending past the
        // file size. The product is computed as Long, so it cannot wrap. Example: a count of 1000
        // at version 10 needs 32000 bytes, so a tocOffset of 100 needs a file of at least 100 + 4
        // + 32000 = 32104 bytes.
        if (tocCount < 0 || tocSizeLong > Int.MAX_VALUE ||
            jtHeader.tocOffset < 0 ||
            jtHeader.tocOffset + Constants.TocEntryCountSize + tocSizeLong > dataProvider.getSize()) {
            throw InvalidJtException("Invalid TOC entry count $tocCount")
        }
        val tocSize = tocSizeLong.toInt()

        // The entry table starts right after the 4-byte count.
        val tocChunk = dataProvider.getChunk(Span(jtHeader.tocOffset + Constants.TocEntryCountSize, tocSize))
        assertEqual(tocChunk.remaining(), tocSize)
        tocChunk.order(headerChunk.order())

        return JtInfo(versionChunk, version, headerLength, headerChunk, jtHeader, tocEntryCountChunk, tocCount, tocSize, tocChunk)
    }

    // 105 bytes below major version 10 and 109 from version 10 on, because the TOC offset field
    // grows from 4 to 8 bytes.
    private fun getHeaderSize(version: JtVersion): Int {
        return if (version.jtMajor < 10) {
            Constants.HeaderSize_V95
        } else {
            Constants.HeaderSize_V100
        }
    }

    // 28 bytes below version 10 and 32 from version 10 on, again because of the wider offset
    // field.
    private fun getTocEntrySize(version: JtVersion): Int {
        return if (version.jtMajor < 10) {
            Constants.TocEntrySize_V95
        } else {
            Constants.TocEntrySize_V100
        }
    }

    // ProductStructure and XT take every segment of their type. Pmi and Metadata take only entries
    // whose uuid is listed, so a null set includes none of them. Any other stream type includes
    // nothing.
    private fun includeSegment(entry: JtTocEntry, streamType: StreamType, optionalIncludes: Set<UUID?>?): Boolean {
        val type = entry.segmentType

        return when (streamType) {
            StreamType.ProductStructure -> {
                type == SegmentType.LogicalSceneGraph
            }
            StreamType.Pmi -> {
                type == SegmentType.PMI && optionalIncludes != null && optionalIncludes.contains(entry.uuid)
            }
            StreamType.Shapes -> {
                val typeValue = type.segmentTypeValue
                // With ids given, any Shape or LOD type in the range passes if its uuid is listed.
                // Without ids, only the base Shape type passes, so LOD segments are left out.
                if (SegmentType.Shape.segmentTypeValue <= typeValue && SegmentType.ShapeLOD9.segmentTypeValue >= typeValue) {
                    // for any of the types with range 0x06 - 0x10
                    if (optionalIncludes != null) {
                        // Use supplied ids as white list. Only supply shape with the supplied ids
                        optionalIncludes.contains(entry.uuid)
                    } else {
                        // No specific ids given. So include all shapes
                        type == SegmentType.Shape
                    }
                } else {
                    // Outside the shape range, only a SmartTopologyTable whose uuid is listed is
                    // kept.
                    type == SegmentType.SmartTopologyTable && optionalIncludes != null && optionalIncludes.contains(entry.uuid);
                }
            }
            StreamType.XT -> {
                type == SegmentType.XTBrep
            }
            StreamType.Metadata -> {
                // only the metadata segments with the supplied ids
                type == SegmentType.Metadata && optionalIncludes != null && optionalIncludes.contains(entry.uuid)
            }
            else -> false
        }
    }

    // A size mismatch becomes an InvalidJtException, which stops the read before short data is
    // parsed.
    private fun assertEqual(actual: Int, expected: Int) {
        if (actual != expected) {
            throw InvalidJtException("Expect $actual to equal $expected")
        }
    }
}
