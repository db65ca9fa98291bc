/*
 * Exports one or more elevation sources as a single ESRI ASCII grid, a GeoTIFF, or a set of
 * one-degree SRTM HGT or DTED tiles, clipped to the union of the selected regions. convert opens
 * the sources and sorts them finest first. It then intersects their combined bounds with the
 * selection, builds one merged sampler, dispatches on the output format and closes every source
 * afterwards. Single-file writers stream into a sibling ".partial" file and move it onto the
 * target only after it is complete; tile writers do the same with a ".partial" directory. GeoTIFFs
 * are laid out header-first and then filled strip by strip on a worker pool using positional
 * writes, and every writer reports progress and polls the cancellation callback between rows,
 * columns or strips.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInspector
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.unionOrNull

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

import kotlin.io.path.name
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Converts arbitrary supported elevation-source combinations to common formats. */
object ElevationConverter {
    /**
     * Marker for cells without data in resampled outputs; it appears as the literal -32768 in
     * ASCII grids and as this float in GeoTIFF strips.
     */
    private const val NO_DATA = -32_768.0f
    /**
     * Upper bound for one strip buffer: a single row wider than this is rejected, and the
     * per-worker buffer size is capped to it.
     */
    private const val MAX_GEOTIFF_STRIP_BYTES = 8 * 1024 * 1024
    /**
     * Largest value a classic TIFF LONG field or file offset can hold; writeIntLe and the total
     * file length are checked against it.
     */
    private const val UINT32_MAX = 0xff_ff_ff_ffL
    /**
     * TIFF field type codes for ASCII, SHORT, LONG and DOUBLE, used as the type word of the IFD
     * entries written below.
     */
    private const val TIFF_ASCII = 2
    private const val TIFF_SHORT = 3
    private const val TIFF_LONG = 4
    private const val TIFF_DOUBLE = 12
    /**
     * Length of the space-filled header block written at the start of each DTED tile, before the
     * first column record.
     */
    private const val DTED_HEADER_SIZE = 3_428

    /**
     * Validates the request and then runs the whole export. The chosen writer's report is copied
     * with the no-data corrections gathered from the sources, and cancellation surfaces as the
     * InterruptedException thrown by the writers.
     */
    fun convert(
        request: ElevationConversionRequest,
        onProgress: (completed: Long, total: Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): ElevationConversionReport {
        require(request.inputs.isNotEmpty()) { "Mindestens eine Höhendatenquelle ist erforderlich." }
        require(request.areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        // The target must not exist, because every writer moves its finished temporary into place
        // without a replace option.
        require(!Files.exists(request.output)) { "Das Ausgabeziel existiert bereits: ${request.output}" }

        // The output's parent directory is handed to point-cloud sources as a place for their own
        // working files; it is null only when the output path has no parent.
        val workingDirectory = request.output.toAbsolutePath().normalize().parent
        // Sources come back sorted by cell size, so sources.first() below is always the finest
        // one, and its cell size becomes the output resolution.
        val sources = openSources(request.inputs, request.executionOptions.rasterCacheBytes, workingDirectory)
        try {
            val sourceBounds = sources.map { it.bounds }.unionOrNull()
                ?: error("Die Höhendaten besitzen keine geografischen Grenzen.")
            val areaBounds = request.areas.map { it.bounds }.unionOrNull()
                ?: error("Die Auswahl besitzt keine geografischen Grenzen.")
            // Bounds that merely touch yield null from intersect, so an export needs a
            // positive-area overlap between the data and the selection.
            val outputBounds = intersect(sourceBounds, areaBounds)
                ?: error("Keine Höhendatenquelle überschneidet den gewählten Exportbereich.")
            // One sampler serves every resampling writer; the native GeoTIFF path samples the
            // sources directly and leaves it unused.
            val sampler = MergedElevationSampler(sources, request.areas)

            // Collected before writing so that the report lists corrections for every source,
            // whichever format is produced.
            val noDataCorrections = sources.mapNotNull { it.noDataCorrectionReport() }
            return when (request.outputFormat) {
                ElevationOutputFormat.ESRI_ASCII_GRID ->
                    writeAsciiGrid(
                        request.output,
                        outputBounds,
                        sampler,
                        sources.first().cellSizeDegrees,
                        onProgress,
                        isCancelled,
                    )
                // The native path is taken only when every source is a GeoTIFF and the finest one
                // carries CRS GeoKeys; otherwise writeGeoTiff resamples through the merged sampler
                // at the finest cell size.
                ElevationOutputFormat.GEOTIFF -> nativeGeoTiffSources(sources)?.let { geoTiffs ->
                    writeNativeGeoTiff(
                        request.output,
                        geoTiffs,
                        request.areas,
                        request.executionOptions,
                        onProgress,
                        isCancelled,
                    )
                } ?:
                    writeGeoTiff(
                        request.output,
                        outputBounds,
                        sampler,
                        sources.first().cellSizeDegrees,
                        request.executionOptions,
                        onProgress,
                        isCancelled,
                    )
                ElevationOutputFormat.SRTM_HGT ->
                    writeHgtTiles(
                        request.output,
                        outputBounds,
                        sampler,
                        sources.first().cellSizeDegrees,
                        onProgress,
                        isCancelled,
                    )
                ElevationOutputFormat.DTED ->
                    writeDtedTiles(
                        request.output,
                        outputBounds,
                        sampler,
                        sources.first().cellSizeDegrees,
                        onProgress,
                        isCancelled,
                    )
            }.copy(noDataCorrections = noDataCorrections)
        } finally {
            // Each close runs in its own runCatching, so one failing source neither keeps the
            // others open nor replaces the export's own result or exception.
            sources.forEach { runCatching { it.close() } }
        }
    }

    /**
     * Writes an ESRI ASCII grid into a temporary sibling, one text line per grid row, and counts
     * the cells that received a value.
     */
    private fun writeAsciiGrid(
        output: Path,
        bounds: GeoBounds,
        sampler: MergedElevationSampler,
        requestedCellSize: Double,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): ElevationConversionReport {
        val grid = OutputGrid.create(bounds, requestedCellSize)
        val temporary = output.partial()
        Files.createDirectories(output.toAbsolutePath().parent)
        var populated = 0L
        try {
            Files.newBufferedWriter(temporary, StandardCharsets.US_ASCII).use { writer ->
                writer.append("ncols ").append(grid.width.toString()).append('\n')
                writer.append("nrows ").append(grid.height.toString()).append('\n')
                writer.append("xllcorner ").append(grid.bounds.west.formatDecimal()).append('\n')
                writer.append("yllcorner ").append(grid.bounds.south.formatDecimal()).append('\n')
                writer.append("cellsize ").append(grid.cellSize.formatDecimal()).append('\n')
                // The header value and the per-cell no-data token are the same literal, so readers
                // map empty cells back to no data.
                writer.append("NODATA_value -32768").append('\n')
                for (row in 0 until grid.height) {
                    // Cancellation is polled once per row, so a row that has already started is
                    // finished before the export stops.
                    checkNotCancelled(isCancelled)
                    val latitude = grid.latitudeAt(row)
                    for (column in 0 until grid.width) {
                        // Values are separated by single spaces, with no trailing space before the
                        // line break.
                        if (column > 0) writer.append(' ')
                        val value = sampler.sample(grid.longitudeAt(column), latitude)
                        if (value == null) {
                            writer.append("-32768")
                        } else {
                            populated++
                            writer.append(value.formatElevation())
                        }
                    }
                    writer.newLine()
                    // Progress is counted in cells: after row r of a 200-column grid it reports (r
                    // + 1) × 200 out of the total cell count.
                    onProgress((row + 1L) * grid.width, grid.cellCount)
                }
            }
            // Only a completely written file reaches the target name; an exception before this
            // point leaves the target absent.
            temporary.moveAtomically(output)
            return ElevationConversionReport(listOf(output), grid.cellCount, populated)
        } finally {
            // After a successful move the temporary is gone and this does nothing; after a failure
            // it removes the partial file.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Resamples the merged sources onto a square-pixel geographic grid at the finest source's cell
     * size and streams the result into a float GeoTIFF.
     */
    private fun writeGeoTiff(
        output: Path,
        bounds: GeoBounds,
        sampler: MergedElevationSampler,
        requestedCellSize: Double,
        executionOptions: ElevationExecutionOptions,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): ElevationConversionReport {
        val grid = OutputGrid.create(bounds, requestedCellSize)
        val temporary = output.partial()
        Files.createDirectories(output.toAbsolutePath().parent)
        try {
            val layout = GeoTiffLayout(
                grid.width,
                grid.height,
                grid.bounds.west,
                grid.bounds.north,
                grid.cellSize,
                grid.cellSize,
                WGS84_GEOTIFF_HEADER,
                NO_DATA,
            )
            // Each strip task calls this lambda once per row; sampleGeographicRow fills every
            // column and returns how many of them got a value.
            val populated = writeStreamingGeoTiff(
                temporary,
                layout,
                { row, values -> sampleGeographicRow(grid, sampler, row, values) },
                executionOptions,
                onProgress,
                isCancelled,
            )
            // Checked before the move, so a missing or empty result is raised as an error instead
            // of being published under the target name.
            require(Files.isRegularFile(temporary) && Files.size(temporary) > 0L) {
                "Der GeoTIFF-Writer hat keine Datei erzeugt."
            }
            temporary.moveAtomically(output)
            return ElevationConversionReport(listOf(output), grid.cellCount, populated)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Writes an uncompressed, single-band, 32-bit float, little-endian TIFF with GeoTIFF tags. The
     * header, the IFD and the out-of-line tag data are written first, then the pixel strips in
     * parallel. Returns the populated cells summed over all strips.
     */
    private fun writeStreamingGeoTiff(
        output: Path,
        grid: GeoTiffLayout,
        sampleRow: (row: Int, values: FloatArray) -> Int,
        executionOptions: ElevationExecutionOptions,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): Long {
        // Long arithmetic keeps a very wide row from overflowing before the range check.
        val rowBytes = grid.width.toLong() * Float.SIZE_BYTES.toLong()
        require(rowBytes in 1..MAX_GEOTIFF_STRIP_BYTES) {
            "Das GeoTIFF ist mit ${grid.width} Spalten zu breit. Bitte wähle einen schmaleren Bereich."
        }
        val targetStripBytes =
            executionOptions.bufferBytesPerWorker.coerceAtMost(MAX_GEOTIFF_STRIP_BYTES)
        // Example: 3 600 columns give 14 400 row bytes. A 4 MiB worker buffer then holds 4 194 304
        // / 14 400 = 291 rows per strip, clamped to at least one and at most the image height.
        val rowsPerStrip = (targetStripBytes / rowBytes.toInt()).coerceIn(1, grid.height)
        // Ceiling division done in Long. For 3 600 rows at 291 rows per strip this gives 13
        // strips, and the last one holds 3 600 − 12 × 291 = 108 rows.
        val stripCount = ((grid.height + rowsPerStrip - 1L) / rowsPerStrip).toInt()
        // This must equal the number of writeIfdEntry calls below (15, plus one each for
        // GeoDoubleParams and GeoAsciiParams when present). TIFF also
        // expects those entries in ascending tag order.
        val header = grid.header
        val entryCount = 15 +
            (if (header.geoDoubleParams.isNotEmpty()) 1 else 0) +
            (if (header.geoAsciiParams.isNotEmpty()) 1 else 0)
        // Tag data starts after the IFD. The 10 covers the 8-byte file header and the 2-byte entry
        // count, followed by 12 bytes per entry and a 4-byte next-IFD offset. With 15 entries that
        // is 194 bytes, rounded up to 200.
        var extraCursor = (10L + entryCount * 12L + 4L).align(8L)

        // Bump allocator over the region after the IFD. It aligns the cursor, hands out the offset
        // and advances by the requested size, so blocks are laid out in call order and never
        // overlap.
        fun allocate(bytes: Long, alignment: Long): Long {
            extraCursor = extraCursor.align(alignment)
            val offset = extraCursor
            extraCursor += bytes
            return offset
        }

        // Three doubles for the model pixel scale (x, y, z) and six for the single tie point that
        // pins raster position (0, 0) to the west/north corner.
        val pixelScaleOffset = allocate(24L, 8L)
        val tiePointOffset = allocate(48L, 8L)
        val geoKeys = header.geoKeyDirectory
        val geoKeyOffset = allocate(geoKeys.size.toLong() * Short.SIZE_BYTES, 2L)
        // With no double parameters this allocates zero bytes; its offset is harmless because the
        // tag pointing at it is then left out.
        val geoDoubleOffset = allocate(header.geoDoubleParams.size * 8L, 8L)
        // The ASCII parameters get an explicit NUL terminator, which counts toward the length
        // stored in the TIFF ASCII field.
        val geoAsciiBytes = header.geoAsciiParams.toByteArray(StandardCharsets.US_ASCII) + 0
        val geoAsciiOffset = allocate(geoAsciiBytes.size.toLong(), 1L)
        // The no-data tag is text. roundToInt inside formatElevation would throw on NaN, so NaN is
        // spelled out first; -32768.0f becomes "-32768".
        val noDataText = if (grid.noData.isNaN()) "nan" else grid.noData.toDouble().formatElevation()
        val noDataBytes = "$noDataText\u0000".toByteArray(StandardCharsets.US_ASCII)
        val noDataOffset = allocate(noDataBytes.size.toLong(), 1L)
        // With a single strip, the strip offset and byte count fit directly into their IFD
        // entries, so the offset arrays are only allocated for two or more strips.
        val stripOffsetsArrayOffset =
            if (stripCount > 1) allocate(stripCount * 4L, 4L) else 0L
        val stripCountsArrayOffset =
            if (stripCount > 1) allocate(stripCount * 4L, 4L) else 0L
        // Pixel data follows all tag data and starts on a 4-byte boundary.
        val dataOffset = extraCursor.align(Int.SIZE_BYTES.toLong())
        // Every strip holds rowsPerStrip rows, except the last one, which gets the remainder.
        val stripByteCounts = LongArray(stripCount) { index ->
            val rows = minOf(rowsPerStrip, grid.height - index * rowsPerStrip)
            rows.toLong() * rowBytes
        }
        val stripOffsets = LongArray(stripCount)
        var nextOffset = dataOffset
        for (index in 0 until stripCount) {
            stripOffsets[index] = nextOffset
            nextOffset += stripByteCounts[index]
        }
        // nextOffset ends up as the total file length, which classic TIFF limits to 32-bit
        // offsets.
        require(nextOffset <= UINT32_MAX) {
            "Das GeoTIFF würde die 4-GiB-Grenze des klassischen TIFF-Formats überschreiten."
        }

        // The metadata is written sequentially from one thread, after setLength(0) truncates
        // whatever already sits at the temporary path.
        RandomAccessFile(output.toFile(), "rw").use { file ->
            file.setLength(0L)
            // "II" byte-order mark, then the magic number 42, then the offset of the first IFD,
            // which sits directly after this 8-byte header.
            file.write(byteArrayOf(0x49, 0x49))
            file.writeShortLe(42)
            file.writeIntLe(8L)
            file.seek(8L)
            file.writeShortLe(entryCount)
            // Entries in ascending tag order: width, height, 32 bits per sample, compression 1
            // (none) and photometric interpretation 1 (min-is-black).
            file.writeIfdEntry(256, TIFF_LONG, 1, grid.width.toLong())
            file.writeIfdEntry(257, TIFF_LONG, 1, grid.height.toLong())
            file.writeIfdEntry(258, TIFF_SHORT, 1, 32L)
            file.writeIfdEntry(259, TIFF_SHORT, 1, 1L)
            file.writeIfdEntry(262, TIFF_SHORT, 1, 1L)
            // StripOffsets: the offset of a lone strip is stored inline; otherwise the entry
            // points at the offset array.
            file.writeIfdEntry(
                273,
                TIFF_LONG,
                stripCount.toLong(),
                if (stripCount == 1) stripOffsets[0] else stripOffsetsArrayOffset,
            )
            // Samples per pixel, then rows per strip, which also governs the shorter final strip.
            file.writeIfdEntry(277, TIFF_SHORT, 1, 1L)
            file.writeIfdEntry(278, TIFF_LONG, 1, rowsPerStrip.toLong())
            file.writeIfdEntry(
                279,
                TIFF_LONG,
                stripCount.toLong(),
                if (stripCount == 1) stripByteCounts[0] else stripCountsArrayOffset,
            )
            // Planar configuration 1 (contiguous) and sample format 3 (IEEE floating point).
            file.writeIfdEntry(284, TIFF_SHORT, 1, 1L)
            file.writeIfdEntry(339, TIFF_SHORT, 1, 3L)
            // ModelPixelScale, ModelTiepoint and GeoKeyDirectory point at the blocks allocated
            // above.
            file.writeIfdEntry(33_550, TIFF_DOUBLE, 3, pixelScaleOffset)
            file.writeIfdEntry(33_922, TIFF_DOUBLE, 6, tiePointOffset)
            file.writeIfdEntry(34_735, TIFF_SHORT, geoKeys.size.toLong(), geoKeyOffset)
            if (header.geoDoubleParams.isNotEmpty()) {
                file.writeIfdEntry(34_736, TIFF_DOUBLE, header.geoDoubleParams.size.toLong(), geoDoubleOffset)
            }
            if (header.geoAsciiParams.isNotEmpty()) {
                file.writeIfdEntry(34_737, TIFF_ASCII, geoAsciiBytes.size.toLong(), geoAsciiOffset)
            }
            // GDAL's text-valued no-data tag goes last because it has the highest tag number.
            file.writeIfdEntry(42_113, TIFF_ASCII, noDataBytes.size.toLong(), noDataOffset)
            // A zero next-IFD offset marks this as the only image in the file.
            file.writeIntLe(0L)
            file.seek(pixelScaleOffset)
            // The y scale is stored as given, and rows are taken to run southward from the tie
            // point.
            file.writeDoubleLe(grid.pixelWidth)
            file.writeDoubleLe(grid.pixelHeight)
            file.writeDoubleLe(0.0)
            file.seek(tiePointOffset)
            listOf(0.0, 0.0, 0.0, grid.west, grid.north, 0.0)
                .forEach { file.writeDoubleLe(it) }
            file.seek(geoKeyOffset)
            // Each GeoKey value is written as a little-endian 16-bit SHORT.
            geoKeys.forEach { file.writeShortLe(it.toInt()) }
            // When there are no double parameters, this seeks and then writes nothing.
            file.seek(geoDoubleOffset)
            header.geoDoubleParams.forEach { file.writeDoubleLe(it) }
            if (header.geoAsciiParams.isNotEmpty()) {
                file.seek(geoAsciiOffset)
                file.write(geoAsciiBytes)
            }
            file.seek(noDataOffset)
            file.write(noDataBytes)
            if (stripCount > 1) {
                file.seek(stripOffsetsArrayOffset)
                stripOffsets.forEach { file.writeIntLe(it) }
                file.seek(stripCountsArrayOffset)
                stripByteCounts.forEach { file.writeIntLe(it) }
            }
            // Ensure the complete image range is materialized before parallel direct writes.
            file.setLength(nextOffset)
        }

        // Daemon threads keep an abandoned export from holding the JVM open; the pool size comes
        // from the execution options.
        val executor = Executors.newFixedThreadPool(executionOptions.workerCount) { runnable ->
            Thread(runnable, "maptools-elevation-geotiff").apply { isDaemon = true }
        }
        // Results are taken in completion order, not strip order, so progress advances as soon as
        // any strip finishes.
        val completion = ExecutorCompletionService<GeoTiffStripResult>(executor)
        try {
            // All tasks share one channel. Positional FileChannel writes leave the channel's own
            // position untouched, so each task lands in its own byte range.
            return FileChannel.open(output, StandardOpenOption.WRITE).use { channel ->
                for (index in 0 until stripCount) {
                    // Strip index × rowsPerStrip is the strip's first row, and its byte count
                    // divided by rowBytes is its row count.
                    completion.submit {
                        writeGeoTiffStrip(
                            channel,
                            stripOffsets[index],
                            index * rowsPerStrip,
                            (stripByteCounts[index] / rowBytes).toInt(),
                            grid,
                            sampleRow,
                            isCancelled,
                        )
                    }
                }
                var populated = 0L
                var completedCells = 0L
                repeat(stripCount) {
                    val result = try {
                        // Blocks until the next strip finishes. A failed task rethrows its own
                        // cause, so callers see the original exception, such as the
                        // InterruptedException raised on cancellation.
                        completion.take().get()
                    } catch (exception: ExecutionException) {
                        throw exception.cause ?: exception
                    }
                    populated += result.populatedCells
                    completedCells += result.processedCells
                    // Clamped so that the reported count never exceeds the total.
                    onProgress(completedCells.coerceAtMost(grid.cellCount), grid.cellCount)
                }
                // Forces the pixel data to storage before the caller moves the file into place.
                channel.force(false)
                populated
            }
        } finally {
            // Interrupts any strip still running after a failure or cancellation and releases the
            // worker threads.
            executor.shutdownNow()
        }
    }

    /**
     * Samples one strip into a heap buffer, then writes the buffer at the strip's fixed file
     * offset. Returns the strip's processed and populated cell counts.
     */
    private fun writeGeoTiffStrip(
        channel: FileChannel,
        fileOffset: Long,
        firstRow: Int,
        rowCount: Int,
        grid: GeoTiffLayout,
        sampleRow: (row: Int, values: FloatArray) -> Int,
        isCancelled: () -> Boolean,
    ): GeoTiffStripResult {
        // multiplyExact throws ArithmeticException instead of allocating a wrapped-around size.
        val buffer = ByteBuffer
            .allocate(Math.multiplyExact(Math.multiplyExact(rowCount, grid.width), 4))
            .order(ByteOrder.LITTLE_ENDIAN)
        var populated = 0L
        // Reused for every row; the row sampler overwrites each entry before the row is copied
        // into the buffer.
        val values = FloatArray(grid.width)
        for (row in firstRow until firstRow + rowCount) {
            checkNotCancelled(isCancelled)
            populated += sampleRow(row, values)
            // The buffer's order makes putFloat write little-endian, matching the "II" mark in the
            // file header.
            values.forEach(buffer::putFloat)
        }
        // Switches the buffer from filling to draining, so the write loop sends exactly the bytes
        // that were put.
        buffer.flip()
        var writeOffset = fileOffset
        // A positional write may transfer fewer bytes than remain, so the loop continues and
        // advances the file offset by the amount written.
        while (buffer.hasRemaining()) {
            checkNotCancelled(isCancelled)
            val written = channel.write(buffer, writeOffset)
            if (written <= 0) {
                error("Der GeoTIFF-Writer konnte den Ausgabepuffer nicht schreiben.")
            }
            writeOffset += written
        }
        return GeoTiffStripResult(rowCount.toLong() * grid.width, populated)
    }

    /** Fills one row of the geographic output grid; cells outside the selection stay NO_DATA. */
    private fun sampleGeographicRow(
        grid: OutputGrid,
        sampler: MergedElevationSampler,
        row: Int,
        values: FloatArray,
    ): Int {
        var populated = 0
        val latitude = grid.latitudeAt(row)
        // These intervals are the selected longitudes on this latitude. The single forward scan
        // below relies on both the intervals and the column longitudes ascending.
        val selectedIntervals = sampler.selectedLongitudeIntervals(latitude)
        var intervalIndex = 0
        for (column in 0 until grid.width) {
            val longitude = grid.longitudeAt(column)
            // Skips intervals that end west of the current column. intervalIndex only moves
            // forward, so a row costs one pass over columns and intervals together.
            while (
                intervalIndex < selectedIntervals.size &&
                longitude > selectedIntervals[intervalIndex].endInclusive
            ) {
                intervalIndex++
            }
            // A column is selected when it lies inside the current interval, bounds inclusive.
            // With intervals [10, 11] and [12, 13], longitudes 10.5 and 12 are selected and 11.5
            // is not.
            val selected = intervalIndex < selectedIntervals.size &&
                longitude >= selectedIntervals[intervalIndex].start
            // Columns outside the selection are never sampled, so sampling work follows the
            // selection rather than the bounding box.
            val value = if (selected) sampler.sampleSelected(longitude, latitude) else null
            if (value != null) populated++
            values[column] = value?.toFloat() ?: NO_DATA
        }
        return populated
    }

    /** GeoTIFF inputs whose CRS GeoKeys are known are written on their own grid, never resampled. */
    private fun nativeGeoTiffSources(sources: List<ElevationSource>): List<GeoTiffElevationSource>? =
        sources.filterIsInstance<GeoTiffElevationSource>()
            .takeIf { it.size == sources.size && it.first().crsHeader != null }

    /**
     * Writes the selection on the finest source's native pixel grid with its CRS GeoKeys and
     * no-data value. All sources must share CRS, resolution and pixel alignment.
     */
    private fun writeNativeGeoTiff(
        output: Path,
        sources: List<GeoTiffElevationSource>,
        areas: List<GeoSelectionRegion>,
        executionOptions: ElevationExecutionOptions,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): ElevationConversionReport {
        val reference = sources.first()
        // Every other source is checked against the reference's CRS, resolution and alignment
        // before anything is written.
        sources.drop(1).forEach { requireCompatibleNativeGrid(reference, it) }
        val sourceGrid = sources.map { it.nativeGrid }.reduce(::unionNativeGrid)
        // Selection regions are converted into the reference's native coordinates and merged into
        // one box.
        val selectedGrid = areas.map { nativeBounds(it.bounds, reference) }.reduce(::unionNativeGrid)
        val outputGrid = intersectNativeGrid(sourceGrid, selectedGrid)
            ?: error("Keine Höhendatenquelle überschneidet den gewählten Exportbereich.")
        val pixelWidth = reference.nativeGrid.pixelWidth
        val pixelHeight = reference.nativeGrid.pixelHeight
        // The window snaps outwards onto the reference's pixel lines.
        val firstColumn = floor((outputGrid.west - reference.nativeGrid.west) / pixelWidth + NATIVE_ALIGNMENT_EPSILON)
        // Rows count downward from the reference's north edge, so the north edge yields the first
        // row and the south edge the end row.
        val firstRow = floor((reference.nativeGrid.north - outputGrid.north) / pixelHeight + NATIVE_ALIGNMENT_EPSILON)
        val endColumn = ceil((outputGrid.east - reference.nativeGrid.west) / pixelWidth - NATIVE_ALIGNMENT_EPSILON)
        val endRow = ceil((reference.nativeGrid.north - outputGrid.south) / pixelHeight - NATIVE_ALIGNMENT_EPSILON)
        val width = (endColumn - firstColumn).toLong()
        val height = (endRow - firstRow).toLong()
        // The product limit keeps the total cell count within Int range.
        require(width in 1..Int.MAX_VALUE && height in 1..Int.MAX_VALUE && width * height <= Int.MAX_VALUE) {
            "Das gewählte Ausgaberaster ist zu groß. Bitte wähle einen kleineren Bereich."
        }
        // The CRS header is non-null here, because nativeGeoTiffSources only chose this path when
        // the first source had one; the reference's own no-data value is kept.
        val layout = GeoTiffLayout(
            width.toInt(),
            height.toInt(),
            reference.nativeGrid.west + firstColumn * pixelWidth,
            reference.nativeGrid.north - firstRow * pixelHeight,
            pixelWidth,
            pixelHeight,
            checkNotNull(reference.crsHeader),
            reference.outputNoData(),
        )
        val temporary = output.partial()
        Files.createDirectories(output.toAbsolutePath().parent)
        try {
            val populated = writeStreamingGeoTiff(
                temporary,
                layout,
                { row, values ->
                    var populated = 0
                    // Samples at pixel centres: row r is taken half a pixel below its top edge and
                    // column c half a pixel east of its left edge.
                    val y = layout.north - (row + 0.5) * pixelHeight
                    for (column in values.indices) {
                        val x = layout.west + (column + 0.5) * pixelWidth
                        // The selection regions are geographic, so each centre is converted and
                        // tested with y as latitude and x as longitude.
                        val geographic = reference.nativeToWgs84(x, y)
                        val value = if (areas.any { it.contains(geographic.y, geographic.x) }) {
                            // The first source that has a value wins, and the sources are ordered
                            // finest first.
                            sources.firstNotNullOfOrNull { source -> source.sampleNative(x, y) }
                        } else {
                            null
                        }
                        if (value != null) populated++
                        values[column] = value?.toFloat() ?: layout.noData
                    }
                    populated
                },
                executionOptions,
                onProgress,
                isCancelled,
            )
            temporary.moveAtomically(output)
            // The reported cell count is the full window, width × height, including cells outside
            // the selection.
            return ElevationConversionReport(listOf(output), width * height, populated)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    /** Size, georeference, CRS GeoKeys and no-data value of a GeoTIFF being written. */
    private class GeoTiffLayout(
        val width: Int,
        val height: Int,
        val west: Double,
        val north: Double,
        val pixelWidth: Double,
        val pixelHeight: Double,
        val header: GeoTiffCrsHeader,
        val noData: Float,
    ) {
        /**
         * Computed as a Long, so large rasters do not overflow Int.
         */
        val cellCount: Long = width.toLong() * height
    }

    /**
     * Writes one-degree HGT tiles through writeDegreeTiles, with the same dimension for every
     * tile.
     */
    private fun writeHgtTiles(
        outputDirectory: Path,
        bounds: GeoBounds,
        sampler: MergedElevationSampler,
        requestedCellSize: Double,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): ElevationConversionReport {
        // Example: a 1-arcsecond source (1/3600°) is no coarser than 1/2400° and yields 3
        // 601-sample tiles; a 3-arcsecond source (1/1200°) yields 1 201.
        val dimension = if (requestedCellSize <= 1.0 / 2_400.0) 3_601 else 1_201
        return writeDegreeTiles(
            outputDirectory,
            bounds,
            dimension,
            "hgt",
            sampler,
            onProgress,
            isCancelled,
        ) { target, south, west, report ->
            writeHgtTile(target, south, west, dimension, sampler, report, isCancelled)
        }
    }

    private fun writeDtedTiles(
        outputDirectory: Path,
        bounds: GeoBounds,
        sampler: MergedElevationSampler,
        requestedCellSize: Double,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): ElevationConversionReport {
        // Up to 1/2400° (1.5″) picks level 2, up to 1/240° (15″) picks level 1, and coarser data
        // picks level 0.
        val level = when {
            requestedCellSize <= 1.0 / 2_400.0 -> 2
            requestedCellSize <= 1.0 / 240.0 -> 1
            else -> 0
        }
        // 121, 1 201 and 3 601 posts per side split a degree into 120, 1 200 and 3 600 intervals.
        val dimension = when (level) {
            0 -> 121
            1 -> 1_201
            else -> 3_601
        }
        // The tile extension becomes "dt0", "dt1" or "dt2" to match the level.
        return writeDegreeTiles(
            outputDirectory,
            bounds,
            dimension,
            "dt$level",
            sampler,
            onProgress,
            isCancelled,
        ) { target, south, west, report ->
            writeDtedTile(target, south, west, dimension, level, sampler, report, isCancelled)
        }
    }

    /**
     * Writes every whole-degree tile touching the bounds into a temporary sibling directory, then
     * moves that directory onto the target. writeTile reports each sample, so progress and
     * populated counts accumulate here.
     */
    private fun writeDegreeTiles(
        outputDirectory: Path,
        bounds: GeoBounds,
        dimension: Int,
        extension: String,
        sampler: MergedElevationSampler,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
        writeTile: (
            target: Path,
            south: Int,
            west: Int,
            report: (populated: Boolean) -> Unit,
        ) -> Unit,
    ): ElevationConversionReport {
        // Example: bounds of 47.3–48.6 N and 10.2–11.1 E give south edges 47 and 48 and west edges
        // 10 and 11, so four tiles. Each tile is written whole, and parts outside the data sample
        // as no data.
        val tiles = buildList {
            for (south in kotlin.math.floor(bounds.south).toInt() until
                    kotlin.math.ceil(bounds.north).toInt()) {
                for (west in kotlin.math.floor(bounds.west).toInt() until
                        kotlin.math.ceil(bounds.east).toInt()) {
                    add(south to west)
                }
            }
        }
        require(tiles.isNotEmpty()) {
            "Der gewählte Bereich enthält keine vollständige Höhendatenkachel."
        }

        // The temporary lies beside the target rather than inside it, so the move below can rename
        // it in one step.
        val temporary = outputDirectory.resolveSibling("${outputDirectory.fileName}.partial")
        // An existing temporary is refused rather than reused, so stray tiles never mix into this
        // export.
        require(!Files.exists(temporary)) {
            "Temporäres Ausgabeziel existiert bereits: $temporary"
        }
        Files.createDirectories(outputDirectory.toAbsolutePath().parent)
        Files.createDirectories(temporary)
        // Each tile adds dimension² samples to the total; four tiles of 1 201 posts give 5 769
        // 604.
        val total = tiles.size.toLong() * dimension * dimension
        var completed = 0L
        var populated = 0L
        val report = try {
            val outputs = tiles.map { (south, west) ->
                checkNotCancelled(isCancelled)
                val name = tileName(south, west, extension)
                // The callback runs once per sample, so completed counts samples across all tiles.
                writeTile(temporary.resolve(name), south, west) { hasValue ->
                    completed++
                    if (hasValue) populated++
                    if (completed % dimension == 0L || completed == total) {
                        onProgress(completed, total)
                    }
                }
                // The report lists final paths inside the target directory, which become valid
                // once the move below succeeds.
                outputDirectory.resolve(name)
            }
            temporary.moveAtomically(outputDirectory)
            ElevationConversionReport(outputs, total, populated)
        } catch (exception: Throwable) {
            // Any failure, cancellation included, removes the temporary directory with its partial
            // tiles before the exception is rethrown.
            if (Files.exists(temporary)) temporary.deleteDirectory()
            throw exception
        }
        // Removes the temporary directory if it still exists after the move.
        if (Files.exists(temporary)) temporary.deleteDirectory()
        return report
    }

    private fun writeHgtTile(
        target: Path,
        south: Int,
        west: Int,
        dimension: Int,
        sampler: MergedElevationSampler,
        report: (Boolean) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        // Posts are spaced 1/(dimension − 1) degree apart, so the first and last lie on the tile's
        // edges; for 1 201 posts the spacing is 1/1200°.
        val divisor = (dimension - 1).toDouble()
        // DataOutputStream writes shorts big-endian, which is the byte order HGT samples use.
        DataOutputStream(BufferedOutputStream(Files.newOutputStream(target))).use { output ->
            for (row in 0 until dimension) {
                checkNotCancelled(isCancelled)
                // Rows run from north to south: row 0 sits at south + 1 and the last row at south.
                val latitude = south + 1.0 - row / divisor
                for (column in 0 until dimension) {
                    val value = sampler.sample(west + column / divisor, latitude)
                    // Missing or non-finite values become -32768; all other values are rounded and
                    // clamped to ±32767.
                    output.writeShort(value.toSignedElevation().toInt())
                    report(value != null)
                }
            }
        }
    }

    private fun writeDtedTile(
        target: Path,
        south: Int,
        west: Int,
        dimension: Int,
        level: Int,
        sampler: MergedElevationSampler,
        report: (Boolean) -> Unit,
        isCancelled: () -> Boolean,
    ) {
        // Post spacing in tenths of an arcsecond: 300 (30″) for level 0, 30 (3″) for level 1 and
        // 10 (1″) for level 2.
        val intervalTenths = when (level) {
            1 -> 30
            2 -> 10
            else -> 300
        }
        // The header goes out first; DataOutputStream keeps the later checksum big-endian, like
        // the samples.
        DataOutputStream(BufferedOutputStream(Files.newOutputStream(target))).use { output ->
            output.write(dtedHeader(south, west, dimension, intervalTenths))
            val divisor = (dimension - 1).toDouble()
            // One record per column, from west to east, each listing its posts from south to
            // north.
            for (column in 0 until dimension) {
                checkNotCancelled(isCancelled)
                // A record is an 8-byte prefix plus two bytes per post; with 1 201 posts that
                // makes 2 410 bytes, followed by a 4-byte checksum.
                val record = ByteArray(8 + dimension * Short.SIZE_BYTES)
                // The record starts with the 0xAA marker. The column index follows as a three-byte
                // and a two-byte big-endian counter, and bytes 6 and 7 stay zero.
                record[0] = 0xAA.toByte()
                record[1] = (column ushr 16).toByte()
                record[2] = (column ushr 8).toByte()
                record[3] = column.toByte()
                record[4] = (column ushr 8).toByte()
                record[5] = column.toByte()
                val buffer = ByteBuffer.wrap(record).order(ByteOrder.BIG_ENDIAN)
                val longitude = west + column / divisor
                for (row in 0 until dimension) {
                    val latitude = south + row / divisor
                    val value = sampler.sample(longitude, latitude)
                    // An absolute put at byte 8 + 2 × row, so the buffer's position plays no part.
                    buffer.putShort(8 + row * 2, value.toSignedMagnitudeElevation())
                    report(value != null)
                }
                output.write(record)
                // The checksum is the sum of every record byte read as unsigned; at most 7 210
                // bytes of 255 stay under 2 000 000, well within an Int.
                var sum = 0L
                for (byte in record) {
                    sum += byte.toLong() and 0xff
                }
                output.writeInt((sum and 0xff_ff_ff_ff).toInt())
            }
        }
    }

    /** Opens every input, the finest cell size first; when one fails, those opened before it are closed. */
    internal fun openSources(inputs: List<Path>, rasterCacheBytes: Long, workingDirectory: Path?): List<ElevationSource> {
        val opened = mutableListOf<ElevationSource>()
        try {
            inputs.forEach { opened += openSource(it, rasterCacheBytes, workingDirectory) }
        } catch (exception: Throwable) {
            // Close errors are swallowed so that the exception from the failing open is the one
            // that propagates.
            opened.forEach { runCatching { it.close() } }
            throw exception
        }
        // sortedBy is stable, so sources with equal cell size keep their input order.
        return opened.sortedBy { it.cellSizeDegrees }
    }

    /**
     * Picks the source implementation from the format detected for the file name. HGT and DTED
     * sources are built from the metadata's bounds and dimensions, while the other formats inspect
     * their files themselves.
     */
    internal fun openSource(
        path: Path,
        rasterCacheBytes: Long = ElevationExecutionOptions.DEFAULT_RASTER_CACHE_BYTES,
        workingDirectory: Path? = null,
    ): ElevationSource {
        // Format detection looks only at the file name, not at the file's contents.
        val format = InputFileInspector.detectFormat(path.name)
            ?: error("Unbekanntes Höhendatenformat: ${path.fileName}")
        require(format.isElevationData) { "${path.fileName} ist keine Höhendatenquelle." }
        val metadata = ElevationMetadataReader.read(path, format)
        return when (format) {
            InputFormat.ELEVATION_HGT -> HgtElevationSource(
                path,
                metadata.bounds,
                metadata.width,
            )
            InputFormat.ELEVATION_ASC -> AsciiGridElevationSource(path)
            InputFormat.ELEVATION_DTED -> DtedElevationSource(
                path,
                metadata.bounds,
                metadata.width,
                metadata.height,
            )
            InputFormat.ELEVATION_GEOTIFF -> GeoTiffElevationSource(path, metadata, rasterCacheBytes)
            InputFormat.ELEVATION_XYZ -> XyzElevationSource(XyzGridInspector.inspect(path))
            // Point-cloud sources get the working directory, or the JVM's temporary directory when
            // none is given.
            InputFormat.ELEVATION_LAS, InputFormat.ELEVATION_LAZ ->
                PointCloudElevationSource(
                    PointCloudInspector.inspect(path),
                    workingDirectory ?: Path.of(System.getProperty("java.io.tmpdir")),
                )
            else -> error("Nicht unterstütztes Höhendatenformat: $format")
        }
    }

    /**
     * Strict comparisons mean that boxes sharing only an edge or a corner give null rather than a
     * zero-area box.
     */
    private fun intersect(first: GeoBounds, second: GeoBounds): GeoBounds? {
        val west = max(first.west, second.west)
        val south = max(first.south, second.south)
        val east = min(first.east, second.east)
        val north = min(first.north, second.north)
        return if (west < east && south < north) GeoBounds(west, south, east, north) else null
    }

    private fun checkNotCancelled(isCancelled: () -> Boolean) {
        // Thrown as an ordinary exception; the ExecutionException unwrapping in
        // writeStreamingGeoTiff passes it through unchanged from the workers.
        if (isCancelled()) throw InterruptedException("Die Höhenkonvertierung wurde abgebrochen.")
    }

    /**
     * Twelve fixed decimals in the root locale, so the separator is always a dot. Trailing zeros
     * and then a bare dot are stripped: 10.0 becomes "10" and 1/3600 becomes "0.000277777778".
     */
    private fun Double.formatDecimal(): String =
        "%.12f".format(Locale.ROOT, this).trimEnd('0').trimEnd('.')

    /**
     * Values within 0.0005 of a whole number print as integers. Others get three decimals with
     * trailing zeros removed, so 12.3456 gives "12.346" and 12.5 gives "12.5".
     */
    private fun Double.formatElevation(): String {
        val rounded = roundToInt()
        return if (abs(this - rounded) < 0.0005) {
            rounded.toString()
        } else {
            "%.3f".format(Locale.ROOT, this).trimEnd('0').trimEnd('.')
        }
    }

    /**
     * Clamping to ±32 767 keeps -32 768 reserved for missing or non-finite values; for example, 40
     * 000.2 becomes 32 767.
     */
    private fun Double?.toSignedElevation(): Short =
        if (this == null || !isFinite()) {
            (-32_768).toShort()
        } else {
            roundToInt().coerceIn(-32_767, 32_767).toShort()
        }

    /**
     * Sign-and-magnitude encoding: the top bit holds the sign and the low 15 bits the absolute
     * value. So -5 becomes 0x8005, 5 stays 0x0005, and missing values map to -32 767, stored as
     * 0xFFFF.
     */
    private fun Double?.toSignedMagnitudeElevation(): Short {
        val signed = if (this == null || !isFinite()) {
            -32_767
        } else {
            roundToInt().coerceIn(-32_767, 32_767)
        }
        val encoded = if (signed < 0) 0x8000 or -signed else signed
        return encoded.toShort()
    }

    /**
     * Example: south -1, west -70 and "hgt" give "S01W070.hgt"; south 47 and west 10 give
     * "N47E010".
     */
    private fun tileName(south: Int, west: Int, extension: String): String =
        String.format(
            Locale.ROOT,
            "%c%02d%c%03d.%s",
            if (south < 0) 'S' else 'N',
            abs(south),
            if (west < 0) 'W' else 'E',
            abs(west),
            extension,
        )

    /**
     * Builds the fixed-length header filled with spaces. ASCII fields go at fixed offsets: the
     * tile's west longitude and south latitude, the spacing for both axes, two fixed text fields
     * at 28 and 32, the post counts, and labels at 80 and 728.
     */
    private fun dtedHeader(
        south: Int,
        west: Int,
        dimension: Int,
        intervalTenths: Int,
    ): ByteArray =
        ByteArray(DTED_HEADER_SIZE) { 0x20 }.also { header ->
            header.putAscii(0, "UHL1")
            header.putAscii(4, formatDtedAngle(west, longitude = true))
            header.putAscii(12, formatDtedAngle(south, longitude = false))
            // Spacing in tenths of an arcsecond, padded to four digits, so 30 becomes "0030"; the
            // same value is written for longitude and latitude.
            header.putAscii(20, intervalTenths.toString().padStart(4, '0'))
            header.putAscii(24, intervalTenths.toString().padStart(4, '0'))
            header.putAscii(28, "NA  ")
            header.putAscii(32, "U  ")
            // Post counts per column and per row, padded to four digits, e.g. "1201".
            header.putAscii(47, dimension.toString().padStart(4, '0'))
            header.putAscii(51, dimension.toString().padStart(4, '0'))
            header.putAscii(80, "DSI")
            header.putAscii(728, "ACC")
        }

    /**
     * Produces eight characters: three-digit whole degrees, zero minutes and seconds, and a
     * hemisphere letter. West 10 gives "0100000E" and south -47 gives "0470000S".
     */
    private fun formatDtedAngle(value: Int, longitude: Boolean): String =
        buildString {
            append(abs(value).toString().padStart(3, '0'))
            append("0000")
            append(
                if (longitude) {
                    if (value < 0) 'W' else 'E'
                } else {
                    if (value < 0) 'S' else 'N'
                },
            )
        }

    private fun ByteArray.putAscii(offset: Int, text: String) {
        // copyInto throws if the text would run past the end of the array.
        text.toByteArray(StandardCharsets.US_ASCII).copyInto(this, offset)
    }

    /**
     * One 12-byte IFD entry made of tag, type, count and a value-or-offset word. Small values such
     * as SHORTs sit in the low bytes of that word, which little-endian order writes first.
     */
    private fun RandomAccessFile.writeIfdEntry(
        tag: Int,
        type: Int,
        count: Long,
        valueOrOffset: Long,
    ) {
        writeShortLe(tag)
        writeShortLe(type)
        writeIntLe(count)
        writeIntLe(valueOrOffset)
    }

    private fun RandomAccessFile.writeShortLe(value: Int) {
        // Only the low 16 bits are written, low byte first.
        write(value and 0xff)
        write((value ushr 8) and 0xff)
    }

    private fun RandomAccessFile.writeIntLe(value: Long) {
        // Rejects negative values and anything beyond 32 bits instead of truncating them.
        require(value in 0..UINT32_MAX) { "TIFF-Wert außerhalb des UInt32-Bereichs: $value" }
        write((value and 0xff).toInt())
        write(((value ushr 8) and 0xff).toInt())
        write(((value ushr 16) and 0xff).toInt())
        write(((value ushr 24) and 0xff).toInt())
    }

    private fun RandomAccessFile.writeDoubleLe(value: Double) {
        // Raw IEEE 754 bits, written least significant byte first.
        val bits = value.toRawBits()
        for (shift in 0 until 64 step 8) {
            write(((bits ushr shift) and 0xff).toInt())
        }
    }

    /**
     * Rounds up to the next multiple of a positive alignment: 194 aligned to 8 gives 200, and 200
     * stays 200.
     */
    private fun Long.align(alignment: Long): Long = ((this + alignment - 1L) / alignment) * alignment

    /**
     * Temporary sibling named after the target with ".partial" appended.
     */
    private fun Path.partial(): Path = resolveSibling("${fileName}.partial")

    /**
     * Tries an atomic rename first and falls back to a plain move where the file system refuses
     * one; neither call replaces an existing target.
     */
    private fun Path.moveAtomically(target: Path) {
        try {
            Files.move(this, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(this, target)
        }
    }

    private fun Path.deleteDirectory() {
        // Reverse path order visits children before their parent, so each directory is already
        // empty when it is deleted.
        Files.walk(this).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
        }
    }
}
