/*
 * Describes one TIFF directory entry: its length is count times type size (type 3, count 2 → 4
 * bytes), read inline when it fits, else at valueOrOffset.
 */
package de.valvilor.maptools.converter.core.elevation

private data class TiffEntry(
    val type: Int,
    val count: Long,
    val valueOrOffset: Long,
    val valueFieldPosition: Long,
    val inlineBytes: Int,
) {
    val valueBytes: Long = count * when (type) {
        1, 2 -> 1L
        3 -> 2L
        4 -> 4L
        12 -> 8L
        else -> 0L
    }
    val dataPosition: Long = if (valueBytes <= inlineBytes) valueFieldPosition else valueOrOffset
}
