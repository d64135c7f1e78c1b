/*
 * Holds the chunks and values that readJtInfo reads, for use by JtReader's read methods.
 */
package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer

class JtInfo(val versionChunk: ByteBuffer, val jtVersion: JtVersion, val headerSize: Int, val headerChunk: ByteBuffer,
             val jtHeader: JtHeader, val tocEntryCountChunk: ByteBuffer, val tocCount: Int, val tocSize: Int,
             val tocChunk: ByteBuffer) {

}
