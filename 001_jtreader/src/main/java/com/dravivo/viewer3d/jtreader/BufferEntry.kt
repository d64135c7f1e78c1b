/*
 * Marks a region of a buffer's backing array; the one-argument form covers it all.
 */
package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer

class BufferEntry(val buffer: ByteBuffer, val offset: Int, val length: Int) {
    constructor(buffer: ByteBuffer) : this(buffer, 0, buffer.array().size)
}
