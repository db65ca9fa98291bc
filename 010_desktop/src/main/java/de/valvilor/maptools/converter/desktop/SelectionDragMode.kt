/*
 * Distinguishes the four drag gestures on a selection: drawing a new rectangle or circle, moving
 * it, or resizing it from one corner.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.SelectionCorner

/**
 * Resize records which selection corner is dragged.
 */
internal sealed interface SelectionDragMode {
    data object NewRectangle : SelectionDragMode

    data object NewCircle : SelectionDragMode

    data object Move : SelectionDragMode

    data class Resize(val corner: SelectionCorner) : SelectionDragMode
}
