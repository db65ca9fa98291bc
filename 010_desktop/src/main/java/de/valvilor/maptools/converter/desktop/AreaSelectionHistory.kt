/*
 * Keeps undo and redo stacks of area-selection snapshots as an immutable value, so each operation
 * returns a new history. Callers record the before and after states around each edit. On undo or
 * redo they pass the current selection, then apply targetState and keep the returned history.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.MapSelectionShape

data class AreaSelectionHistory(
    private val undoStates: List<List<MapSelectionShape>> = emptyList(),
    private val redoStates: List<List<MapSelectionShape>> = emptyList(),
) {
    val canUndo: Boolean
        get() = undoStates.isNotEmpty()

    val canRedo: Boolean
        get() = redoStates.isNotEmpty()

    /**
     * An edit that changes nothing is ignored, and any real edit clears redo. With 20 snapshots
     * stored, recording another drops the oldest one.
     */
    fun record(before: List<MapSelectionShape>, after: List<MapSelectionShape>): AreaSelectionHistory {
        if (before == after) return this
        return copy(
            undoStates = (undoStates + listOf(before.toList())).takeLast(HISTORY_LIMIT),
            redoStates = emptyList(),
        )
    }

    /**
     * Returns null when there is nothing to undo; otherwise the current selection moves onto the
     * redo stack.
     */
    fun undo(current: List<MapSelectionShape>): HistoryStep? {
        val targetState = undoStates.lastOrNull() ?: return null
        return HistoryStep(
            targetState = targetState,
            history = AreaSelectionHistory(
                undoStates = undoStates.dropLast(1),
                redoStates = (redoStates + listOf(current.toList())).takeLast(HISTORY_LIMIT),
            ),
        )
    }

    fun redo(current: List<MapSelectionShape>): HistoryStep? {
        val targetState = redoStates.lastOrNull() ?: return null
        return HistoryStep(
            targetState = targetState,
            history = AreaSelectionHistory(
                undoStates = (undoStates + listOf(current.toList())).takeLast(HISTORY_LIMIT),
                redoStates = redoStates.dropLast(1),
            ),
        )
    }

    companion object {
        /**
         * The cap applies separately to each stack.
         */
        const val HISTORY_LIMIT = 20
    }
}
