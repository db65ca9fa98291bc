/*
 * Projects a preview dataset's polylines, points and labels into a unit square, with x growing
 * east from the west edge and y growing south from the north edge, and files them into 96 by 96
 * cell grids. build runs once and stores a bounding box per polyline plus separate grids for
 * areas, lines, points and labels. The query methods take a viewport rectangle in the same
 * normalized space and return only indices from the cells it touches. Geometry queries recheck
 * each candidate against its stored box and drop duplicates through a marks array and generation
 * counter kept across calls.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.preview.PreviewLabel
import de.valvilor.maptools.converter.core.preview.PreviewPoint
import de.valvilor.maptools.converter.core.preview.PreviewPolyline

/**
 * Precomputes normalized bounds and spatial grids so the preview can query only the geometry inside a viewport.
 */
internal class PreviewRenderIndex private constructor(
    private val normalizedBounds: FloatArray,
    val areaIndices: IntArray,
    val lineIndices: IntArray,
    private val areaGrid: GeometryGrid,
    private val lineGrid: GeometryGrid,
    private val pointGrid: PointGrid,
    private val labelGrid: PointGrid,
) {
    // Stamped with the current query generation so an index found in several cells is reported only once.
    private val queryMarks = IntArray(normalizedBounds.size / VALUES_PER_BOUNDS)
    /**
     * Starts at 0 so the zero-filled marks match no generation in use; every partial geometry
     * query raises it before marking.
     */
    private var queryGeneration = 0

    /**
     * Inclusive overlap test in normalized space, so boxes that only touch the viewport edge
     * count; a box spanning x 0.2 to 0.3 passes when left is 0.3.
     */
    fun intersects(
        polylineIndex: Int,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Boolean {
        // Each polyline owns four consecutive floats: min x, min y, max x, max y.
        val offset = polylineIndex * VALUES_PER_BOUNDS
        return normalizedBounds[offset + MAX_X] >= left &&
            normalizedBounds[offset + MIN_X] <= right &&
            normalizedBounds[offset + MAX_Y] >= top &&
            normalizedBounds[offset + MIN_Y] <= bottom
    }

    /**
     * Turns the box's normalized size into pixels by dividing by the viewport's normalized size
     * and scaling to the canvas.
     */
    fun hasMinimumScreenExtent(
        polylineIndex: Int,
        viewportWidth: Float,
        viewportHeight: Float,
        canvasWidth: Float,
        canvasHeight: Float,
        minimumPixels: Float,
    ): Boolean {
        val offset = polylineIndex * VALUES_PER_BOUNDS
        val widthPixels =
            (normalizedBounds[offset + MAX_X] - normalizedBounds[offset + MIN_X]) / viewportWidth * canvasWidth
        val heightPixels =
            (normalizedBounds[offset + MAX_Y] - normalizedBounds[offset + MIN_Y]) / viewportHeight * canvasHeight
        // Either axis is enough, so a long thin line still passes; a width of 0.01 in a 0.1-wide
        // viewport on an 800-pixel canvas gives 80 pixels.
        return widthPixels >= minimumPixels || heightPixels >= minimumPixels
    }

    /**
     * Area and line queries share the polyline boxes and the marks array, and return indices into
     * preview.polylines.
     */
    fun queryAreaIndices(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): IntArray = queryGeometry(areaGrid, areaIndices, left, top, right, bottom)

    fun queryLineIndices(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): IntArray = queryGeometry(lineGrid, lineIndices, left, top, right, bottom)

    /**
     * Points and labels get no per-item box test, so anything in a touched cell is returned even
     * if it lies just outside the viewport.
     */
    fun queryPointIndices(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): IntArray = pointGrid.query(left, top, right, bottom)

    fun queryLabelIndices(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): IntArray = labelGrid.query(left, top, right, bottom)

    private fun queryGeometry(
        grid: GeometryGrid,
        allIndices: IntArray,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): IntArray {
        // A viewport covering the whole square returns the prebuilt array itself.
        if (left <= 0f && top <= 0f && right >= 1f && bottom >= 1f) return allIndices
        // Once the counter reaches Int.MAX_VALUE, the marks are cleared and counting restarts at
        // 1, so stale marks cannot match the next generation.
        if (queryGeneration == Int.MAX_VALUE) {
            queryMarks.fill(0)
            queryGeneration = 1
        } else {
            queryGeneration += 1
        }
        val generation = queryGeneration
        val result = IntBucket()
        fun addIfVisible(index: Int) {
            // An index stored in several cells is seen more than once, and only the first visit
            // tests it.
            if (queryMarks[index] == generation) return
            queryMarks[index] = generation
            if (intersects(index, left, top, right, bottom)) result.add(index)
        }
        // Global indices sit in no cell, so every partial query scans them, and the box test still
        // filters them.
        grid.globalIndices.forEach(::addIfVisible)
        grid.forEachCandidate(left, top, right, bottom, ::addIfVisible)
        return result.toIntArray()
    }

    private class GeometryGridBuilder {
        /**
         * Cells are stored row-major at y * GRID_SIZE + x.
         */
        private val buckets = arrayOfNulls<IntBucket>(GRID_SIZE * GRID_SIZE)
        private val global = IntBucket()

        fun add(
            index: Int,
            minX: Float,
            minY: Float,
            maxX: Float,
            maxY: Float,
        ) {
            val cells = cellBounds(minX, minY, maxX, maxY)
            // Counts the inclusive cell span; a box covering cells 10 to 19 in x and 5 to 12 in y
            // spans 10 * 8 = 80 cells, over 64, so it goes to the global list instead.
            val coveredCells = (cells.maxX - cells.minX + 1) * (cells.maxY - cells.minY + 1)
            if (coveredCells > MAX_CELLS_PER_GEOMETRY) {
                global.add(index)
                return
            }
            for (y in cells.minY..cells.maxY) {
                for (x in cells.minX..cells.maxX) {
                    // Buckets are created on first use, so empty cells stay null in the built
                    // grid.
                    buckets[y * GRID_SIZE + x].let { it ?: IntBucket().also { bucket -> buckets[y * GRID_SIZE + x] = bucket } }
                        .add(index)
                }
            }
        }

        fun build(): GeometryGrid =
            GeometryGrid(
                buckets = Array(buckets.size) { buckets[it]?.toIntArray() },
                globalIndices = global.toIntArray(),
            )
    }

    private class PointGridBuilder {
        private val buckets = arrayOfNulls<IntBucket>(GRID_SIZE * GRID_SIZE)

        fun add(
            index: Int,
            x: Float,
            y: Float,
        ) {
            // Each point lands in exactly one cell, so point queries need no duplicate check.
            val cellX = coordinateToCell(x)
            val cellY = coordinateToCell(y)
            buckets[cellY * GRID_SIZE + cellX].let { it ?: IntBucket().also { bucket -> buckets[cellY * GRID_SIZE + cellX] = bucket } }
                .add(index)
        }

        /**
         * The identity array 0 until totalSize is what full-viewport queries return.
         */
        fun build(totalSize: Int): PointGrid = PointGrid(Array(buckets.size) { buckets[it]?.toIntArray() }, IntArray(totalSize) { it })
    }

    private class GeometryGrid(
        private val buckets: Array<IntArray?>,
        val globalIndices: IntArray,
    ) {
        fun forEachCandidate(
            left: Float,
            top: Float,
            right: Float,
            bottom: Float,
            action: (Int) -> Unit,
        ) {
            // Viewport edges are clamped into the grid; a viewport wholly left of the square, say
            // left -0.5 and right -0.1, still scans column 0.
            val cells = cellBounds(left, top, right, bottom)
            for (y in cells.minY..cells.maxY) {
                for (x in cells.minX..cells.maxX) buckets[y * GRID_SIZE + x]?.forEach(action)
            }
        }
    }

    private class PointGrid(private val buckets: Array<IntArray?>, private val allIndices: IntArray) {
        fun query(left: Float, top: Float, right: Float, bottom: Float): IntArray {
            if (left <= 0f && top <= 0f && right >= 1f && bottom >= 1f) return allIndices
            val cells = cellBounds(left, top, right, bottom)
            val result = IntBucket()
            for (y in cells.minY..cells.maxY) {
                for (x in cells.minX..cells.maxX) buckets[y * GRID_SIZE + x]?.forEach(result::add)
            }
            return result.toIntArray()
        }
    }

    private class IntBucket(initialCapacity: Int = 8) {
        private var values = IntArray(initialCapacity)
        private var size = 0

        fun add(value: Int) {
            // Doubles the capacity when full; coerceAtLeast(1) keeps growth working when the
            // initial capacity is 0.
            if (size == values.size) values = values.copyOf((values.size * 2).coerceAtLeast(1))
            values[size++] = value
        }

        fun forEach(action: (Int) -> Unit) {
            for (index in 0 until size) action(values[index])
        }

        /**
         * Returns only the filled part, trimmed to size.
         */
        fun toIntArray(): IntArray = values.copyOf(size)
    }

    private data class CellBounds(val minX: Int, val minY: Int, val maxX: Int, val maxY: Int)

    companion object {
        private const val VALUES_PER_BOUNDS = 4
        private const val MIN_X = 0
        private const val MIN_Y = 1
        private const val MAX_X = 2
        private const val MAX_Y = 3
        private const val GRID_SIZE = 96
        private const val MAX_CELLS_PER_GEOMETRY = 64

        /**
         * Clamps to 0..1, scales by 96 and truncates, so 0.5 maps to cell 48, while 1.0 would give
         * 96 and is capped to 95.
         */
        private fun coordinateToCell(value: Float): Int =
            (value.coerceIn(0f, 1f) * GRID_SIZE).toInt().coerceAtMost(GRID_SIZE - 1)

        private fun cellBounds(
            minX: Float,
            minY: Float,
            maxX: Float,
            maxY: Float,
        ): CellBounds = CellBounds(coordinateToCell(minX), coordinateToCell(minY), coordinateToCell(maxX), coordinateToCell(maxY))

        fun build(preview: PreviewDataset): PreviewRenderIndex {
            // Spans are in degrees of longitude and latitude, and every projection below divides
            // by them.
            val longitudeSpan = preview.bounds.east - preview.bounds.west
            val latitudeSpan = preview.bounds.north - preview.bounds.south
            val geometryBounds = FloatArray(preview.polylines.size * VALUES_PER_BOUNDS)
            val areas = IntArray(preview.polylines.size)
            val lines = IntArray(preview.polylines.size)
            val areaGridBuilder = GeometryGridBuilder()
            val lineGridBuilder = GeometryGridBuilder()
            var areaCount = 0
            var lineCount = 0

            // A polyline with no coordinates keeps infinite bounds, so intersects never accepts
            // it.
            preview.polylines.forEachIndexed { index, polyline ->
                var minX = Float.POSITIVE_INFINITY
                var minY = Float.POSITIVE_INFINITY
                var maxX = Float.NEGATIVE_INFINITY
                var maxY = Float.NEGATIVE_INFINITY
                // Coordinates alternate longitude and latitude; with west 10, east 20, north 50
                // and south 40, the pair (15, 42) maps to x 0.5 and y 0.8.
                for (pair in polyline.coordinates.indices step 2) {
                    val normalizedX = ((polyline.coordinates[pair] - preview.bounds.west) / longitudeSpan).toFloat()
                    val normalizedY = ((preview.bounds.north - polyline.coordinates[pair + 1]) / latitudeSpan).toFloat()
                    minX = minOf(minX, normalizedX)
                    minY = minOf(minY, normalizedY)
                    maxX = maxOf(maxX, normalizedX)
                    maxY = maxOf(maxY, normalizedY)
                }
                val offset = index * VALUES_PER_BOUNDS
                geometryBounds[offset + MIN_X] = minX
                geometryBounds[offset + MIN_Y] = minY
                geometryBounds[offset + MAX_X] = maxX
                geometryBounds[offset + MAX_Y] = maxY
                // Each polyline joins exactly one of the two lists, both sized for every polyline
                // and trimmed when the index is constructed.
                if (polyline.featureClass.isAreaFeature()) {
                    areas[areaCount++] = index
                    areaGridBuilder.add(index, minX, minY, maxX, maxY)
                } else {
                    lines[lineCount++] = index
                    lineGridBuilder.add(index, minX, minY, maxX, maxY)
                }
            }
            val pointGridBuilder = PointGridBuilder()
            preview.points.forEachIndexed { index, point ->
                pointGridBuilder.add(
                    index = index,
                    x = ((point.longitude - preview.bounds.west) / longitudeSpan).toFloat(),
                    y = ((preview.bounds.north - point.latitude) / latitudeSpan).toFloat(),
                )
            }
            val labelGridBuilder = PointGridBuilder()
            preview.labels.forEachIndexed { index, label ->
                labelGridBuilder.add(
                    index = index,
                    x = ((label.longitude - preview.bounds.west) / longitudeSpan).toFloat(),
                    y = ((preview.bounds.north - label.latitude) / latitudeSpan).toFloat(),
                )
            }
            return PreviewRenderIndex(
                normalizedBounds = geometryBounds,
                areaIndices = areas.copyOf(areaCount),
                lineIndices = lines.copyOf(lineCount),
                areaGrid = areaGridBuilder.build(),
                lineGrid = lineGridBuilder.build(),
                pointGrid = pointGridBuilder.build(preview.points.size),
                labelGrid = labelGridBuilder.build(preview.labels.size),
            )
        }
    }
}
