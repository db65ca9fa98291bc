package de.valvilor.maptools.converter.core

/**
 * Area fraction covered by the union of the rectangles; overlaps count once. Sweeps the
 * horizontal edges and merges the vertical intervals of each band.
 */
internal fun rectangleUnionArea(areas: List<NormalizedMapArea>): Float {
    val edges = areas.flatMap { listOf(it.left, it.right) }.distinct().sorted()
    var area = 0.0
    for (index in 0 until edges.lastIndex) {
        val left = edges[index]
        val right = edges[index + 1]
        val intervals = areas
            .filter { it.left < right && it.right > left }
            .map { it.top to it.bottom }
            .sortedBy { it.first }
        var covered = 0.0
        var start = Float.NaN
        var end = Float.NaN
        for ((top, bottom) in intervals) {
            if (start.isNaN() || top > end) {
                if (!start.isNaN()) covered += end - start
                start = top
                end = bottom
            } else if (bottom > end) {
                end = bottom
            }
        }
        if (!start.isNaN()) covered += end - start
        area += covered * (right - left)
    }
    return area.toFloat()
}
