/*
 * Holds the shared MTCI constants, a schema version and one magic number per record kind, plus a
 * JSON string escaper.
 */
package de.valvilor.maptools.converter.core.mtci

const val MTCI_SCHEMA_VERSION = 1

const val MTCI_NODE_MAGIC = 0x4D54434E     // MTCN

const val MTCI_WAY_MAGIC = 0x4D544357      // MTCW

const val MTCI_RELATION_MAGIC = 0x4D544352 // MTCR

/**
 * Only backslash, quote, newline, carriage return and tab are escaped; other control characters
 * pass through unchanged.
 */
fun String.jsonEscaped(): String = buildString(length) {
    for (character in this@jsonEscaped) {
        when (character) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(character)
        }
    }
}
