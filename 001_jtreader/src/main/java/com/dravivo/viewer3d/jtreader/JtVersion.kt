/*
 * Decodes a version header as UTF-8 and rejects it unless it ends with the space-newline trailer,
 * then reads major and minor from the first digits-dot-digits pair.
 */
package com.dravivo.viewer3d.jtreader

import java.nio.ByteBuffer
import java.util.regex.Pattern

class JtVersion(versionChunk: ByteBuffer) {
    private val value: String
    val jtMajor: Int
    val jtMinor: Int

    init {
        val versionString =
            String(versionChunk.array(), versionChunk.arrayOffset(), versionChunk.remaining(), Charsets.UTF_8)
        if (!versionString.endsWith(" \n\r\n ")) {
            throw InvalidJtException();
        }
        value = versionString.trim();
        val jtVerRegex = Pattern.compile("(\\d+)\\.(\\d+)");
        // Matching runs on the untrimmed text; for example, 9.5 gives jtMajor 9 and jtMinor 5.
        val match = jtVerRegex.matcher(versionString);
        val found = match.find();

        if (!found || match.groupCount() < 2) {
            throw InvalidJtException("Unknown JT version");
        }

        jtMajor = match.group(1).toInt();
        jtMinor = match.group(2).toInt();
    }


}
