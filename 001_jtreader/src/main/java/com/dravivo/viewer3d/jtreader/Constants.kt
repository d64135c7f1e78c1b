/*
 * Byte sizes of the JT file header and table-of-contents fields. The totals come in two forms: V95
 * for files below major version 10 and V100 from version 10 on, where each offset field widens
 * from 4 to 8 bytes.
 */
package com.dravivo.viewer3d.jtreader

internal object Constants {
    const val FileHeader_VersionSize = 80
    const val FileHeader_ByteOrderSize = 1
    const val FileHeader_EmptyFieldSize = 4
    const val FileHeader_TocOffsetSize_V95 = 4
    const val FileHeader_TocOffsetSize_V100 = 8
    const val FileHeader_GUIDSize = 16
    /**
     * 80 + 1 + 4 = 85, so the TOC offset follows the version, byte order and empty fields.
     */
    const val TocOffset = FileHeader_VersionSize + FileHeader_ByteOrderSize + FileHeader_EmptyFieldSize

    /**
     * 80 + 1 + 4 + 4 + 16 = 105 bytes; the V100 form below is 109.
     */
    const val HeaderSize_V95 = FileHeader_VersionSize + FileHeader_ByteOrderSize + FileHeader_EmptyFieldSize +
            FileHeader_TocOffsetSize_V95 +FileHeader_GUIDSize
    const val HeaderSize_V100 = FileHeader_VersionSize + FileHeader_ByteOrderSize + FileHeader_EmptyFieldSize +
            FileHeader_TocOffsetSize_V100 +FileHeader_GUIDSize

    const val TocEntryCountSize = 4
    const val TocEntry_GUIDSize = 16
    const val TocEntry_OffsetSize_V95 = 4
    const val TocEntry_OffsetSize_V100 = 8
    const val TocEntry_LengthSize = 4
    const val TocEntry_AttributesSize = 4

    /**
     * 16 + 4 + 4 + 4 = 28 bytes per entry; with the 8-byte offset it is 32.
     */
    const val TocEntrySize_V95 = TocEntry_GUIDSize + TocEntry_OffsetSize_V95 + TocEntry_LengthSize + TocEntry_AttributesSize
    const val TocEntrySize_V100 = TocEntry_GUIDSize + TocEntry_OffsetSize_V100 + TocEntry_LengthSize + TocEntry_AttributesSize
}
