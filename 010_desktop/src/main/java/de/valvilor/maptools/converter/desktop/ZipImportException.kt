/*
 * Reports a ZIP import failure as an IllegalArgumentException, with an optional cause.
 */
package de.valvilor.maptools.converter.desktop

class ZipImportException(message: String, cause: Throwable? = null) :
    IllegalArgumentException(message, cause)
