/*
 * Builds a preview grid of elevations for the overlap of the requested area and the data. It opens
 * the sources, sizes the grid to the area's Web Mercator aspect ratio within the maximum size,
 * lets each source prepare, and then samples cell centres in parallel bands of rows on a fixed
 * thread pool. Each band writes only its own rows of the shared value array. The calling thread
 * collects counts and reports progress through a completion service. The pool is stopped and
 * awaited before the sources are closed, so no task samples a closed source.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.unionOrNull
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.tan

object ElevationPreviewBuilder {
    const val DEFAULT_MAX_WIDTH: Int = 512
    const val DEFAULT_MAX_HEIGHT: Int = 512

    fun build(
        inputs: List<Path>,
        requestedBounds: GeoBounds,
        maxWidth: Int = DEFAULT_MAX_WIDTH,
        maxHeight: Int = DEFAULT_MAX_HEIGHT,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
        executionOptions: ElevationExecutionOptions = ElevationExecutionPolicy.detect(),
        workingDirectory: Path? = null,
    ): ElevationPreviewRaster {
        require(inputs.isNotEmpty()) { "Mindestens eine Höhendatenquelle ist erforderlich." }
        require(maxWidth >= 2 && maxHeight >= 2) { "Die Höhenvorschau ist zu klein." }

        // The count never drops below 1, so the division below cannot be by zero. The cache budget
        // is split evenly, so a budget of 300 bytes with three GeoTIFFs gives 100 bytes to each.
        val geoTiffCount = inputs.count { path ->
            InputFileInspector.detectFormat(path.fileName.toString()) ==
                InputFormat.ELEVATION_GEOTIFF
        }.coerceAtLeast(1)
        val cacheBytesPerGeoTiff = executionOptions.rasterCacheBytes / geoTiffCount
        val sources = ElevationConverter.openSources(inputs, cacheBytesPerGeoTiff, workingDirectory)
        try {
            val dataBounds = sources.map { source -> source.bounds }.unionOrNull()
                ?: error("Die Höhendaten besitzen keine geografischen Grenzen.")
            // A null result means the areas do not overlap, including when they only share an
            // edge.
            val previewBounds = intersect(dataBounds, requestedBounds)
                ?: error("Die Höhendaten überschneiden den Vorschaubereich nicht.")
            val dimensions = previewDimensions(previewBounds, maxWidth, maxHeight)
            val width = dimensions.first
            val height = dimensions.second
            sources.forEach { source ->
                source.preparePreview(previewBounds, width, height)
            }
            val values = FloatArray(width * height) { Float.NaN }
            var populated = 0
            val northMercator = mercatorY(previewBounds.north)
            val southMercator = mercatorY(previewBounds.south)
            // For example, 4 workers and 300 rows give 8 tasks of ceil(300 / 8) = 38 rows. The
            // bands start at rows 0, 38 and so on up to 266, so the last band has 34 rows.
            val cores = minOf(executionOptions.workerCount, height)
            val taskCount = minOf(height, cores * 2)
            val rowsPerTask = ceil(height.toDouble() / taskCount).toInt()
            val executor = Executors.newFixedThreadPool(cores) { runnable ->
                Thread(runnable, "maptools-elevation-preview").apply { isDaemon = true }
            }
            val completionService = ExecutorCompletionService<PreviewRowsResult>(executor)
            var submitted = 0
            for (startRow in 0 until height step rowsPerTask) {
                val endRow = minOf(height, startRow + rowsPerTask)
                completionService.submit(Callable {
                    var rowPopulated = 0
                    for (y in startRow until endRow) {
                        // Cancellation is checked once per row. The exception is wrapped by the
                        // executor and unwrapped again when the result is taken.
                        if (isCancelled()) {
                            throw InterruptedException(
                                "Der Aufbau der Höhenvorschau wurde abgebrochen.",
                            )
                        }
                        // The row centre is spaced evenly in Mercator Y and then turned back into
                        // a latitude, so rows are not evenly spaced in degrees.
                        val mercatorFraction = (y + 0.5) / height.toDouble()
                        val latitude = inverseMercatorY(
                            northMercator - (mercatorFraction *
                                (northMercator - southMercator)),
                        )
                        for (x in 0 until width) {
                            val longitude = previewBounds.west +
                                ((x + 0.5) / width.toDouble()) *
                                (previewBounds.east - previewBounds.west)
                            // Sources are tried in input order, and the first non-null sample
                            // wins. A NaN from an earlier source hides any later source, because
                            // the check below only skips the cell.
                            val elevation = sources.firstNotNullOfOrNull { source ->
                                if (source.bounds.contains(longitude, latitude)) {
                                    source.sample(longitude, latitude)
                                } else {
                                    null
                                }
                            } ?: continue
                            if (!elevation.isFinite()) {
                                continue
                            }
                            // Cells that no source fills stay NaN.
                            values[y * width + x] = elevation.toFloat()
                            rowPopulated += 1
                        }
                    }
                    PreviewRowsResult(endRow - startRow, rowPopulated)
                })
                submitted += 1
            }

            var processedRows = 0
            try {
                repeat(submitted) {
                    val result = try {
                        // This blocks until any band finishes. Results arrive in completion order,
                        // so progress counts finished rows, not positions.
                        completionService.take().get()
                    } catch (exception: ExecutionException) {
                        // The task's own exception, such as the cancellation, is rethrown instead
                        // of the executor's wrapper.
                        throw exception.cause ?: exception
                    }
                    populated += result.populatedCells
                    processedRows += result.rowCount
                    onProgress(processedRows.coerceAtMost(height), height)
                }
            } finally {
                // shutdownNow also runs when a task fails or is cancelled, and it interrupts the
                // tasks still pending. The sources are closed only after every task has ended.
                executor.shutdownNow()
                // The wait has no real time limit. This matters because the outer finally closes
                // the sources only after all tasks have stopped.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            }

            // Only finite cells count. The infinite defaults apply only when nothing was filled,
            // and the check below then fails.
            val min = values.filter { value -> value.isFinite() }.minOrNull() ?: Float.POSITIVE_INFINITY
            val max = values.filter { value -> value.isFinite() }.maxOrNull() ?: Float.NEGATIVE_INFINITY
            require(populated > 0) { "Die Höhendaten enthalten im Vorschaubereich keine gültigen Werte." }
            return ElevationPreviewRaster(
                bounds = previewBounds,
                width = width,
                height = height,
                elevations = values,
                minimumElevationMeters = min,
                maximumElevationMeters = max,
                populatedCells = populated,
            )
        } finally {
            // A failure while closing one source is ignored, so the other sources still close and
            // an earlier exception is not replaced.
            sources.forEach { source ->
                runCatching { source.close() }
            }
        }
    }

    /**
     * The aspect ratio is the longitude span in radians divided by the Mercator Y span. The side
     * with the wider ratio gets its maximum. For example, 0–10° in both directions from the
     * equator gives about 0.9949, so a 512×512 limit yields 510×512.
     */
    internal fun previewDimensions(
        bounds: GeoBounds,
        maxWidth: Int,
        maxHeight: Int,
    ): Pair<Int, Int> {
        val projectedHeight =
            mercatorY(bounds.north) - mercatorY(bounds.south)
        val aspectRatio = Math.toRadians(bounds.east - bounds.west) / projectedHeight
        // A zero, negative or non-finite ratio falls back to a square grid.
        val safeAspectRatio = aspectRatio.takeIf { value -> value.isFinite() && value > 0.0 } ?: 1.0
        return if (safeAspectRatio >= maxWidth.toDouble() / maxHeight) {
            val width = maxWidth
            // The other side is kept between 2 and its maximum.
            val height = ceil(width / safeAspectRatio).roundToInt().coerceIn(2, maxHeight)
            width to height
        } else {
            val height = maxHeight
            val width = ceil(height * safeAspectRatio).roundToInt().coerceIn(2, maxWidth)
            width to height
        }
    }

    private fun intersect(first: GeoBounds, second: GeoBounds): GeoBounds? {
        val west = maxOf(first.west, second.west)
        val south = maxOf(first.south, second.south)
        val east = minOf(first.east, second.east)
        val north = minOf(first.north, second.north)
        // The comparison is strict, so touching or disjoint areas give null.
        return if (west < east && south < north) GeoBounds(west, south, east, north) else null
    }

    /**
     * Edges are inclusive, so a point on a border shared by two sources goes to the earlier one.
     */
    private fun GeoBounds.contains(longitude: Double, latitude: Double): Boolean =
        longitude >= west && longitude <= east && latitude >= south && latitude <= north

    private fun mercatorY(latitude: Double): Double {
        // Clamping keeps the poles from giving an infinite logarithm.
        val clamped = latitude.coerceIn(-MAX_MERCATOR_LATITUDE, MAX_MERCATOR_LATITUDE)
        return ln(tan(PI / 4.0 + Math.toRadians(clamped) / 2.0))
    }

    private fun inverseMercatorY(value: Double): Double =
        Math.toDegrees(2.0 * atan(exp(value)) - PI / 2.0)

    /**
     * This is the latitude limit of Web Mercator.
     */
    private const val MAX_MERCATOR_LATITUDE = 85.05112878
}
