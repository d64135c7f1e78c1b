/*
 * An immutable value that pairs a Long offset with an Int count.
 */
package com.dravivo.viewer3d.jtreader

data class Span(val offset: Long, val count: Int)
