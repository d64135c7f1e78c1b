/*
 * Lists the segment kinds a ToC entry can name, keyed by the top byte of its attribute word.
 */
package com.dravivo.viewer3d.jtreader

enum class SegmentType(val segmentTypeValue: Int)
{
    Unknown(0),
    LogicalSceneGraph(0x1),
    JTBrep(0x2),
    PMI(0x3),
    Metadata(0x4),
    Shape(0x06),
    ShapeLOD0(0x07),
    ShapeLOD1(0x08),
    ShapeLOD2(0x09),
    ShapeLOD3(0x0a),
    ShapeLOD4(0x0b),
    ShapeLOD5(0x0c),
    ShapeLOD6(0x0d),
    ShapeLOD7(0x0e),
    ShapeLOD8(0x0f),
    ShapeLOD9(0x10),
    XTBrep(0x11),
    Wiframe(0x12),
    ULP(0x14),
    SmartTopologyTable(0x17),
    LWPA(0x18),
    MultiXTBRep(0x1E),
    STEPBRep(0x20),
    PartitionSourceMap(0x50);

    companion object {
        fun getEnum(value: Int): SegmentType {
            // This is a linear scan, and any code not listed, such as 0x05 or 0x13, returns
            // Unknown.
            return values().find { it.segmentTypeValue == value } ?: Unknown
        }
    }
}
