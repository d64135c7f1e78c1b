/*
 * Sink that receives the total length first, then byte ranges.
 */
package com.dravivo.viewer3d.jtreader

interface JtOutputWriter {
    @Throws(Exception::class)
    fun setLength(length: Int)
    @Throws(Exception::class)
    fun write(b: ByteArray, off: Int, len: Int)
}
