/*
 * Holds the name, path and reason recorded for one rejected input file.
 */
package de.valvilor.maptools.converter.desktop

data class InputFileRejection(
    val fileName: String,
    val path: String,
    val reason: String,
)
