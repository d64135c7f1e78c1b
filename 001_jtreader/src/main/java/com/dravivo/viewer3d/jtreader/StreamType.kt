/*
 * A plain enumeration of five stream kinds with no associated values.
 */
package com.dravivo.viewer3d.jtreader

enum class StreamType {
    ProductStructure,
    Shapes,
    Pmi,
    XT,
    Metadata
}
