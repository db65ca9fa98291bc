/*
 * One map label at a coordinate, rejected on construction unless its text and importance are
 * within limits.
 */
package de.valvilor.maptools.converter.core.preview

public data class PreviewLabel(
    val latitude: Double,
    val longitude: Double,
    val text: String,
    val labelClass: PreviewLabelClass,
    val importance: Int,
) {
    init {
        // Text must be non-blank and at most 80 UTF-16 characters; otherwise require throws
        // IllegalArgumentException.
        require(text.isNotBlank() && text.length <= 80)
        require(importance in 0..100)
    }
}
