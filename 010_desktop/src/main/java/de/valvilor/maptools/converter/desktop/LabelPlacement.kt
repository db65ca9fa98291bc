/*
 * Reorders label candidates so that roughly the first firstRoundBudget of them are spread across
 * the canvas, and computes a preview sampling step. Candidates go into a grid shaped to the canvas
 * aspect ratio. Each cell is ranked, and the result interleaves the cells rank by rank.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal fun spatiallyBalancedLabelCandidates(
    candidates: List<LabelPlacementCandidate>,
    canvasWidth: Float,
    canvasHeight: Float,
    firstRoundBudget: Int,
): List<LabelPlacementCandidate> {
    if (candidates.size < 2 || firstRoundBudget < 2) return candidates
    val width = canvasWidth.coerceAtLeast(1f)
    val height = canvasHeight.coerceAtLeast(1f)
    val budget = firstRoundBudget.coerceAtLeast(2)
    // Columns follow the aspect ratio: budget 6 on a 300×200 canvas gives sqrt(9)=3 columns and 2
    // rows, while budget 5 on a square canvas gives 2×2, so there can be fewer cells than budget.
    val columns = sqrt(budget * (width / height)).roundToInt().coerceIn(1, budget)
    val rows = (budget / columns).coerceAtLeast(1)
    val cellCount = columns * rows
    val buckets = Array(cellCount) { mutableListOf<LabelPlacementCandidate>() }
    // Positions outside the canvas are clamped into the edge cells.
    candidates.forEach { candidate ->
        val column = (candidate.position.x / width * columns).toInt().coerceIn(0, columns - 1)
        val row = (candidate.position.y / height * rows).toInt().coerceIn(0, rows - 1)
        buckets[row * columns + column] += candidate
    }
    buckets.forEachIndexed { index, bucket ->
        val column = index % columns
        val row = index / columns
        val center = Offset((column + 0.5f) * width / columns, (row + 0.5f) * height / rows)
        val byImportance = compareByDescending<LabelPlacementCandidate> { it.importance }
        val byCenter = compareBy<LabelPlacementCandidate> {
            val delta = it.position - center
            delta.x * delta.x + delta.y * delta.y
        }
        bucket.sortWith(byImportance.then(byCenter).thenBy { it.labelIndex })
    }
    // Take candidates round-robin from the cells, one rank at a time
    val ordered = ArrayList<LabelPlacementCandidate>(candidates.size)
    var rank = 0
    while (ordered.size < candidates.size) {
        var added = false
        buckets.forEach { bucket ->
            val candidate = bucket.getOrNull(rank)
            if (candidate != null) {
                ordered += candidate
                added = true
            }
        }
        // Stops once no cell has a candidate at this rank; since every candidate sits in exactly
        // one bucket, all of them are emitted.
        if (!added) break
        rank++
    }
    return ordered
}

internal fun previewSamplingStep(
    visibleCount: Int,
    targetCount: Int,
    interactive: Boolean,
): Int {
    if (!interactive) return 1
    // Ceiling division: 1050 visible with target 500 gives step 3; when not interactive, every
    // item is kept.
    return ((visibleCount + targetCount - 1) / targetCount).coerceAtLeast(1)
}
