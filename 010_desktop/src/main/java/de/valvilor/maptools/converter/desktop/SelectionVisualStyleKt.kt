/*
 * Maps the active flag to a SelectionVisualStyle: an active selection gets a denser fill (alpha
 * 0.20 vs 0.12) and a wider Amber300 outline (3 vs 2 dp).
 */
@file:JvmName("SelectionVisualStyleKt")

package de.valvilor.maptools.converter.desktop

fun selectionVisualStyle(active: Boolean): SelectionVisualStyle = if (active) {
    SelectionVisualStyle(
        fillColor = Petrol900.copy(alpha = 0.20f),
        outlineColor = Amber300,
        outlineWidthDp = 3f,
    )
} else {
    SelectionVisualStyle(
        fillColor = Petrol900.copy(alpha = 0.12f),
        outlineColor = Petrol860.copy(alpha = 0.88f),
        outlineWidthDp = 2f,
    )
}
