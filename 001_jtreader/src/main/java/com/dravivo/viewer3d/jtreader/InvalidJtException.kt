/*
 * Exception that JtReader throws when JT data fails a size or range check.
 */
package com.dravivo.viewer3d.jtreader

class InvalidJtException : Exception {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(cause)
}
