/*
 * Merges one or more georeferenced raster tiles that share a CRS, resolution and pixel grid into
 * one tiled, Deflate-compressed RGBA GeoTIFF. The output covers the union of the selected areas,
 * clipped to the union of the sources. convert validates the inputs, opens the sources
 * finest-first, derives the aligned output grid in the reference source's native CRS and hands it
 * to writeGeoTiff. writeGeoTiff lays out the header, directory and metadata blocks with a bump
 * allocator, renders tiles in parallel through buildTile, appends them strictly in index order and
 * then patches the tile offset and length fields. The result is written to a ".partial" sibling
 * and moved into place only after a non-empty file exists.
 */
package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.elevation.Coordinate2D
import de.valvilor.maptools.converter.core.elevation.ElevationExecutionPolicy
import de.valvilor.maptools.converter.core.elevation.GeoTiffCrsHeader
import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.zip.Deflater
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.text.Charsets

/**
 * Largest allowed ratio between the coarsest and finest finite resolutionMeters among the inputs:
 * 0.10 m and 0.104 m pass (ratio 1.04), while 0.10 m and 0.11 m fail (ratio 1.1).
 */
private const val MAX_RESOLUTION_RATIO = 1.05

/**
 * Upper bound on the output cellCount, checked before any file is created, so an oversized
 * selection fails early instead of after rendering.
 */
private const val MAX_OUTPUT_PIXELS = 600_000_000L

/**
 * Returns the overlap of two envelopes, or null when they are disjoint or only touch, because both
 * comparisons are strict; the pixel size is taken from first only.
 */
internal fun intersect(first: NativeRasterGrid, second: NativeRasterGrid): NativeRasterGrid? {
    val west = max(first.west, second.west)
    val south = max(first.south, second.south)
    val east = min(first.east, second.east)
    val north = min(first.north, second.north)
    return if (west < east && south < north) NativeRasterGrid(west, south, east, north, first.pixelWidth, first.pixelHeight) else null
}

/**
 * Smallest envelope covering both inputs, which can include gaps between them; like intersect it
 * keeps first's pixel size, so in a reduce chain the first element's pixel size wins.
 */
internal fun union(first: NativeRasterGrid, second: NativeRasterGrid): NativeRasterGrid = NativeRasterGrid(
    west = min(first.west, second.west),
    south = min(first.south, second.south),
    east = max(first.east, second.east),
    north = max(first.north, second.north),
    pixelWidth = first.pixelWidth,
    pixelHeight = first.pixelHeight,
)

/** Projects points sampled along the edges of the WGS 84 bounds into the native CRS and returns their envelope. */
internal fun nativeBounds(bounds: GeoBounds, reference: RasterImageSource): NativeRasterGrid {
    // The index runs over 0..32 inclusive, which gives 33 points per edge and 132 projected points
    // in all, with the corners appearing twice; sampling whole edges rather than only corners lets
    // the envelope follow edges that curve after projection.
    val samples = (0..SELECTION_EDGE_SEGMENTS).flatMap { index ->
        val ratio = index.toDouble() / SELECTION_EDGE_SEGMENTS
        val longitude = bounds.west + (bounds.east - bounds.west) * ratio
        val latitude = bounds.south + (bounds.north - bounds.south) * ratio
        listOf(
            reference.wgs84ToNative(longitude, bounds.south),
            reference.wgs84ToNative(longitude, bounds.north),
            reference.wgs84ToNative(bounds.west, latitude),
            reference.wgs84ToNative(bounds.east, latitude),
        )
    }
    return NativeRasterGrid(
        west = samples.minOf(Coordinate2D::x),
        south = samples.minOf(Coordinate2D::y),
        east = samples.maxOf(Coordinate2D::x),
        north = samples.maxOf(Coordinate2D::y),
        pixelWidth = reference.nativeGrid.pixelWidth,
        pixelHeight = reference.nativeGrid.pixelHeight,
    )
}

internal fun requireCompatibleNativeGrid(reference: RasterImageSource, other: RasterImageSource) {
    // Relative comparison with a floor of 1.0 on the magnitude, so small values are compared
    // absolutely: 0.5 and 0.5000000001 differ by 1e-10, which is within 1.0 × 1e-9, so they count
    // as equal.
    fun close(first: Double, second: Double): Boolean = abs(first - second) <= max(abs(first), max(abs(second), 1.0)) * GRID_TOLERANCE

    // A missing authority code on the reference rejects every pairing, even when the other code is
    // also null.
    require(reference.authorityCode != null && reference.authorityCode == other.authorityCode) {
        "Die Bildkacheln besitzen kein identisches, eingebettetes Koordinatenreferenzsystem."
    }
    require(
        close(reference.nativeGrid.pixelWidth, other.nativeGrid.pixelWidth) &&
            close(reference.nativeGrid.pixelHeight, other.nativeGrid.pixelHeight),
    ) { "Die Bildkacheln besitzen unterschiedliche native Rasterauflösungen." }
    // Distance between the two grid origins measured in reference pixels, which must be an integer
    // within tolerance: with west 1000.0 and pixel width 0.5, a tile at 1250.0 gives phase 500.0
    // and passes, while one at 1250.2 gives 500.4 and is rejected instead of resampled.
    val columnPhase = (other.nativeGrid.west - reference.nativeGrid.west) / reference.nativeGrid.pixelWidth
    val rowPhase = (reference.nativeGrid.north - other.nativeGrid.north) / reference.nativeGrid.pixelHeight
    require(
        abs(columnPhase - round(columnPhase)) <= GRID_ALIGNMENT_TOLERANCE &&
            abs(rowPhase - round(rowPhase)) <= GRID_ALIGNMENT_TOLERANCE,
    ) {
        "Die Bildkacheln liegen nicht auf demselben Pixelraster; eine stille Neuberechnung wird vermieden."
    }
}

/** GeoTIFF key directory for geographic WGS 84 (EPSG:4326) with angular units in degrees. */
internal fun defaultGeoKeys(authorityCode: String?): GeoTiffCrsHeader? = if (authorityCode == "EPSG:4326") {
    // Fallback header, used only when the reference source carries none; its ASCII parameter
    // already ends with the '|' terminator that writeGeoTiff would otherwise append.
    GeoTiffCrsHeader(
        shortArrayOf(1, 1, 0, 4, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326, 2054, 0, 1, 9102),
        DoubleArray(0),
        "WGS 84|",
    )
} else {
    // When the source has no header either, any other code yields null, and writeGeoTiff then
    // refuses to write instead of producing an ungeoreferenced file.
    null
}

private const val TILE_SIZE = 512 // TIFF tile dimensions must be multiples of 16.

/**
 * Uncompressed size of one full tile, 512 × 512 pixels × 4 RGBA bytes = 1,048,576 bytes, allocated
 * for every tile including partial edge tiles.
 */
private const val TILE_BYTES = TILE_SIZE * TILE_SIZE * 4

private const val DEFLATE_LEVEL = 6

private const val TIFF_COMPRESSION_DEFLATE = 8

/**
 * Classic TIFF stores offsets and counts as unsigned 32-bit values, so every file offset and every
 * value passed to writeIntLe must stay at or below this.
 */
private const val UINT32_MAX = 0xFFFF_FFFFL

private const val TIFF_SHORT = 3

private const val TIFF_LONG = 4

private const val TIFF_DOUBLE = 12

private const val TIFF_ASCII = 2

private const val SELECTION_EDGE_SEGMENTS = 32

private const val GRID_TOLERANCE = 1.0e-9

private const val GRID_ALIGNMENT_TOLERANCE = 1.0e-7

private const val ALIGNMENT_EPSILON = 1.0e-9

/**
 * Holds no state; each call creates its own sources, thread pool and temporary file.
 */
object RasterImageConverter {
    /**
     * onProgress receives (processed pixels, total pixels) on the calling thread after each tile
     * is written. isCancelled is polled per tile row from worker threads and between channel
     * writes from the calling thread, so it must tolerate concurrent calls; a true result aborts
     * with an IllegalStateException.
     */
    fun convert(
        request: RasterImageConversionRequest,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): RasterImageConversionReport {
        require(request.inputs.isNotEmpty()) { "Mindestens eine Bildrasterquelle ist erforderlich." }
        require(request.areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        // An existing output is never replaced, and this check runs before any source is opened.
        require(!Files.exists(request.output)) { "Das Ausgabeziel existiert bereits: ${request.output}" }

        // Metadata for every input is read before any source is opened, so a bad file fails
        // without anything to clean up.
        val metadata = request.inputs.map(RasterImageMetadataReader::read)
        val crsValues = metadata.map { it.coordinateReferenceSystem }
        require(crsValues.distinct().size == 1) {
            "Die ausgewählten Bildkacheln verwenden unterschiedliche Koordinatensysteme."
        }
        // Inputs without a finite resolution are ignored here; with fewer than two usable values
        // the ratio test is skipped.
        val resolutions = metadata.mapNotNull { it.resolutionMeters }.filter { it.isFinite() }
        if (resolutions.size > 1) {
            val minimum = resolutions.min()
            val maximum = resolutions.max()
            require(maximum / minimum <= MAX_RESOLUTION_RATIO) {
                "Die ausgewählten Bildkacheln besitzen unterschiedliche Rasterauflösungen."
            }
        }

        // The detected raster cache budget is divided evenly, so each of three inputs gets a third
        // of it.
        val cachePerSource = (ElevationExecutionPolicy.detect().rasterCacheBytes / request.inputs.size.coerceAtLeast(1))
        // Each source is recorded as soon as it is constructed, so a failure in a later
        // constructor or in the sort still closes the ones already opened.
        val sources = mutableListOf<RasterImageSource>()
        // Finest resolution first, with unknown resolutions last; the first element becomes the
        // reference for CRS, pixel size and grid alignment, and the sampler receives the same
        // order.
        val finestFirstSources = try {
            request.inputs.mapIndexed { index, input ->
                RasterImageSource(input, metadata[index], cachePerSource).also { sources.add(it) }
            }.sortedBy { it.resolutionMeters ?: Double.MAX_VALUE }
        } catch (exception: Throwable) {
            sources.forEach { runCatching { it.close() } }
            throw exception
        }

        try {
            val reference = finestFirstSources.first()
            finestFirstSources.drop(1).forEach { requireCompatibleNativeGrid(reference, it) }
            // sourceBounds spans all inputs, including any gaps between them, and selectedBounds
            // spans the envelopes of all areas; their overlap is the exported region, and the
            // areas themselves are also passed to the sampler.
            val sourceBounds = finestFirstSources.map { it.nativeGrid }.reduce(::union)
            val selectedBounds = request.areas.map { nativeBounds(it.bounds, reference) }.reduce(::union)
            val outputBounds = intersect(sourceBounds, selectedBounds)
                ?: error("Keine Bildrasterquelle überschneidet den gewählten Exportbereich.")
            val outputGrid = RasterOutputGrid.createAligned(outputBounds, reference.nativeGrid)
            require(outputGrid.cellCount <= MAX_OUTPUT_PIXELS) {
                "Das Orthofoto würde ${outputGrid.cellCount} Pixel enthalten. Bitte wähle einen kleineren Bereich."
            }

            val sampler = MergedRasterImageSampler(finestFirstSources, request.areas, reference)
            // The temporary file sits next to the target, so the final move stays within one
            // directory and the target name appears only once the file is complete.
            val temporaryOutput = request.output.resolveSibling(
                "${request.output.fileName}.partial",
            )
            Files.createDirectories(request.output.toAbsolutePath().parent)
            try {
                // The reference's own header takes precedence; defaultGeoKeys covers only an
                // EPSG:4326 authority code, and a null result makes writeGeoTiff fail.
                val crsHeader = reference.crsHeader ?: defaultGeoKeys(reference.authorityCode)
                val validPixels = writeGeoTiff(
                    output = temporaryOutput,
                    grid = outputGrid,
                    sampler = sampler,
                    crsHeader = crsHeader,
                    onProgress = onProgress,
                    isCancelled = isCancelled,
                )
                require(Files.isRegularFile(temporaryOutput) && Files.size(temporaryOutput) > 0L) {
                    "Der Orthofoto-GeoTIFF-Writer hat keine Datei erzeugt."
                }
                moveAtomically(temporaryOutput, request.output)
                return RasterImageConversionReport(
                    request.output,
                    outputGrid.cellCount,
                    validPixels,
                )
            } finally {
                // After a successful move the temporary path no longer exists and this does
                // nothing; on failure it removes the partial file before the sources are closed.
                Files.deleteIfExists(temporaryOutput)
            }
        } finally {
            // Closes every constructed source and suppresses close errors, so they cannot mask the
            // conversion's own exception.
            sources.forEach { runCatching { it.close() } }
        }
    }

    /**
     * Writes a single-image, tiled, little-endian classic TIFF in three passes: header, directory
     * and metadata first, then compressed tiles in index order, then the patched tile offsets and
     * lengths. Returns the number of pixels with non-zero alpha.
     */
    private fun writeGeoTiff(
        output: Path,
        grid: RasterOutputGrid,
        sampler: MergedRasterImageSampler,
        crsHeader: GeoTiffCrsHeader?,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): Long {
        val tileSize = TILE_SIZE
        // Ceiling division: a width of 1300 gives (1300 + 511) / 512 = 3 tiles across, and the
        // last of them is partly padding.
        val tilesAcross = (grid.width + tileSize - 1) / tileSize
        val tilesDown = (grid.height + tileSize - 1) / tileSize
        val tileCountLong = tilesAcross.toLong() * tilesDown.toLong()
        require(tileCountLong in 1..Int.MAX_VALUE.toLong()) { "Das GeoTIFF enthält zu viele Rasterkacheln." }
        val tileCount = tileCountLong.toInt()
        val keys = crsHeader?.geoKeyDirectory ?: error(
            "Das Quellraster besitzt keine übertragbaren GeoTIFF-CRS-Metadaten. Eine automatische Umprojektion findet nicht statt."
        )
        val doubles = crsHeader.geoDoubleParams
        // The parameters are '|'-terminated and then get a trailing NUL byte, which the ASCII
        // entry count below includes; an empty string produces no ASCII entry at all.
        val asciiParameters = crsHeader.geoAsciiParams.takeIf(String::isNotEmpty)?.let {
            val terminated = if (it.endsWith('|')) it else "$it|"
            terminated.toByteArray(Charsets.US_ASCII) + 0
        }

        // Fifteen directory entries are always written, plus one each for double and ASCII
        // parameters when they are present; this count must match the entries written below.
        var entryCount = 15
        if (doubles.isNotEmpty()) entryCount += 1
        if (asciiParameters != null) entryCount += 1
        // Out-of-line data starts after the header (8 bytes), the entry count (2), 12 bytes per
        // entry and the next-directory offset (4), rounded up to 8: with 15 entries, 8 + 2 + 180 +
        // 4 = 194 becomes 200.
        var extraOffset = align(8L + 2L + entryCount * 12L + 4L, 8L)

        // Bump allocator that aligns the cursor, returns it as the block's offset and advances it
        // by the block size, so blocks never overlap and are laid out in call order.
        fun allocate(bytes: Long, alignment: Long): Long {
            extraOffset = align(extraOffset, alignment)
            return extraOffset.also { extraOffset += bytes }
        }

        val bitsPerSampleOffset = allocate(4L * 2L, 2L)
        val pixelScaleOffset = allocate(3L * 8L, 8L)
        val tiePointOffset = allocate(6L * 8L, 8L)
        val geoKeyOffset = allocate(keys.size.toLong() * 2L, 2L)
        val doubleOffset = doubles.takeIf { it.isNotEmpty() }?.let { allocate(it.size.toLong() * 8L, 8L) } ?: 0L
        val asciiOffset = asciiParameters?.let { allocate(it.size.toLong(), 1L) } ?: 0L
        // The tile offset and length arrays get their own blocks only when there are several
        // tiles; a single 4-byte value is stored directly in the directory entry instead.
        val tileOffsetsDataOffset = if (tileCount > 1) allocate(tileCount.toLong() * 4L, 4L) else 0L
        val tileCountsDataOffset = if (tileCount > 1) allocate(tileCount.toLong() * 4L, 4L) else 0L
        // Tile data begins after all metadata blocks, and the limit keeps this start representable
        // as a 32-bit TIFF offset.
        val firstTileOffset = align(extraOffset, 4L)
        require(firstTileOffset <= UINT32_MAX) { "Die GeoTIFF-Metadaten sind zu groß." }

        var tileOffsetValueField = 0L
        var tileCountValueField = 0L
        // The first pass writes only the header, directory and metadata; tile offsets and lengths
        // are placeholders that get patched once the tiles are placed.
        RandomAccessFile(output.toFile(), "rw").use { file ->
            file.setLength(0L)
            // Little-endian byte-order marker, the TIFF magic number 42, and offset 8 of the only
            // directory, which begins right after this header.
            file.write(byteArrayOf(0x49, 0x49))
            file.writeShortLe(42)
            file.writeIntLe(8L)
            file.seek(8L)
            file.writeShortLe(entryCount)

            // Entries are written in ascending tag order, as TIFF requires; width and height are
            // those of the output grid and are not rounded up to whole tiles.
            file.writeIfdEntry(256, TIFF_LONG, 1L, grid.width.toLong())
            file.writeIfdEntry(257, TIFF_LONG, 1L, grid.height.toLong())
            file.writeIfdEntry(258, TIFF_SHORT, 4L, bitsPerSampleOffset)
            file.writeIfdEntry(259, TIFF_SHORT, 1L, TIFF_COMPRESSION_DEFLATE.toLong())
            file.writeIfdEntry(262, TIFF_SHORT, 1L, 2L)
            file.writeIfdEntry(277, TIFF_SHORT, 1L, 4L)
            file.writeIfdEntry(284, TIFF_SHORT, 1L, 1L)
            file.writeIfdEntry(322, TIFF_LONG, 1L, tileSize.toLong())
            file.writeIfdEntry(323, TIFF_LONG, 1L, tileSize.toLong())
            // Records the position of the next entry's 4-byte value field, 8 bytes past the
            // entry's start (tag 2, type 2, count 4), where a single tile's offset is patched in
            // later.
            tileOffsetValueField = file.filePointer + 8L
            file.writeIfdEntry(324, TIFF_LONG, tileCount.toLong(), if (tileCount == 1) 0L else tileOffsetsDataOffset)
            tileCountValueField = file.filePointer + 8L
            file.writeIfdEntry(325, TIFF_LONG, tileCount.toLong(), if (tileCount == 1) 0L else tileCountsDataOffset)
            file.writeIfdEntry(338, TIFF_SHORT, 1L, 2L)
            file.writeIfdEntry(33550, TIFF_DOUBLE, 3L, pixelScaleOffset)
            file.writeIfdEntry(33922, TIFF_DOUBLE, 6L, tiePointOffset)
            file.writeIfdEntry(34735, TIFF_SHORT, keys.size.toLong(), geoKeyOffset)
            if (doubles.isNotEmpty()) file.writeIfdEntry(34736, TIFF_DOUBLE, doubles.size.toLong(), doubleOffset)
            if (asciiParameters != null) file.writeIfdEntry(34737, TIFF_ASCII, asciiParameters.size.toLong(), asciiOffset)
            // A zero next-directory offset ends the chain, so the file holds exactly one image.
            file.writeIntLe(0L)

            file.seek(bitsPerSampleOffset)
            // Four 8-bit samples per pixel, matching the RGBA bytes that buildTile produces.
            repeat(4) { file.writeShortLe(8) }
            file.seek(pixelScaleOffset)
            file.writeDoubleLe(grid.pixelWidth)
            file.writeDoubleLe(grid.pixelHeight)
            file.writeDoubleLe(0.0)
            file.seek(tiePointOffset)
            // The tie point maps raster position (0, 0, 0) to the grid's west/north corner in
            // native coordinates; together with the pixel scale it georeferences every pixel.
            listOf(0.0, 0.0, 0.0, grid.bounds.west, grid.bounds.north, 0.0).forEach { file.writeDoubleLe(it) }
            file.seek(geoKeyOffset)
            keys.forEach { file.writeShortLe(it.toInt()) }
            if (doubles.isNotEmpty()) {
                file.seek(doubleOffset)
                doubles.forEach { file.writeDoubleLe(it) }
            }
            if (asciiParameters != null) {
                file.seek(asciiOffset)
                file.write(asciiParameters)
            }
            // Sizes the file to firstTileOffset so that the first tile is appended exactly at that
            // offset.
            file.setLength(firstTileOffset)
        }

        val workerCount = ElevationExecutionPolicy.detect().workerCount
        // Daemon threads keep leftover workers from holding the JVM open; the completion service
        // hands back results in finish order, not index order.
        val executor = Executors.newFixedThreadPool(workerCount) { runnable ->
            Thread(runnable, "maptools-raster-geotiff").apply { isDaemon = true }
        }
        val completion = ExecutorCompletionService<RasterTileResult>(executor)

        fun submit(index: Int) {
            completion.submit { buildTile(index, tilesAcross, grid, sampler, isCancelled) }
        }

        try {
            FileChannel.open(output, StandardOpenOption.WRITE).use { channel ->
                val initialSubmissions = minOf(workerCount, tileCount)
                repeat(initialSubmissions, ::submit)
                var nextToSubmit = initialSubmissions
                var nextToWrite = 0
                var nextOffset = firstTileOffset
                var processedPixels = 0L
                var validPixels = 0L
                val completed = HashMap<Int, RasterTileResult>()
                val tileOffsets = LongArray(tileCount)
                val tileLengths = LongArray(tileCount)

                // Tiles complete in any order but are appended to the file strictly by index.
                repeat(tileCount) {
                    // Unwraps the worker's exception so that a cancellation or sampling failure
                    // surfaces with its own type and message.
                    val result = try {
                        completion.take().get()
                    } catch (exception: ExecutionException) {
                        throw exception.cause ?: exception
                    }
                    completed[result.index] = result
                    // Drains every consecutive completed tile: if tile 1 arrives before tile 0 it
                    // waits in completed, and when tile 0 arrives both are written, 0 first.
                    while (true) {
                        val next = completed.remove(nextToWrite) ?: break
                        val tileOffset = nextOffset
                        val end = tileOffset + next.bytes.size.toLong()
                        // Checked for every tile, because its offset and length go into 32-bit
                        // fields; testing the tile's end also rejects a tile whose start fits but
                        // whose end does not.
                        require(end <= UINT32_MAX) {
                            "Das Orthofoto überschreitet die 4-GiB-Grenze des klassischen GeoTIFF-Formats."
                        }
                        tileOffsets[nextToWrite] = tileOffset
                        tileLengths[nextToWrite] = next.bytes.size.toLong()
                        val buffer = ByteBuffer.wrap(next.bytes)
                        var position = tileOffset
                        // Positional writes can be partial, so the loop continues from position
                        // until the buffer is empty; a zero-byte write stops with an error instead
                        // of spinning.
                        while (buffer.hasRemaining()) {
                            checkNotCancelled(isCancelled)
                            val written = channel.write(buffer, position)
                            if (written <= 0) error("Eine GeoTIFF-Kachel konnte nicht geschrieben werden.")
                            position += written
                        }
                        nextOffset = end
                        validPixels += next.populatedPixels
                        processedPixels += next.processedPixels
                        // Progress counts only the in-grid pixels of written tiles, so it rises in
                        // index order even though tiles finish out of order.
                        onProgress(processedPixels.coerceAtMost(grid.cellCount), grid.cellCount)
                        nextToWrite += 1
                        if (nextToSubmit < tileCount) submit(nextToSubmit++)
                    }
                }
                // Forces the tile bytes to storage before a second handle patches the directory
                // fields.
                channel.force(false)
                RandomAccessFile(output.toFile(), "rw").use { file ->
                    if (tileCount == 1) {
                        file.seek(tileOffsetValueField)
                        file.writeIntLe(tileOffsets[0])
                        file.seek(tileCountValueField)
                        file.writeIntLe(tileLengths[0])
                    } else {
                        file.seek(tileOffsetsDataOffset)
                        tileOffsets.forEach { file.writeIntLe(it) }
                        file.seek(tileCountsDataOffset)
                        tileLengths.forEach { file.writeIntLe(it) }
                    }
                    file.setLength(nextOffset)
                }
                return validPixels
            }
        } finally {
            // Interrupts any tiles still running after a failure or cancellation; after success
            // the pool is already idle and this only stops it.
            executor.shutdownNow()
        }
    }

    /**
     * Renders one tile on a worker thread into a full 512 × 512 RGBA buffer and compresses it;
     * pixels beyond the grid's right or bottom edge stay zero, so edge tiles keep the fixed tile
     * size.
     */
    private fun buildTile(
        index: Int,
        tilesAcross: Int,
        grid: RasterOutputGrid,
        sampler: MergedRasterImageSampler,
        isCancelled: () -> Boolean,
    ): RasterTileResult {
        val tileSize = TILE_SIZE
        // Tiles are numbered row-major: with 3 tiles across, index 4 gives tileY 1 and tileX 1,
        // starting at row 512 and column 512.
        val tileY = index / tilesAcross
        val tileX = index % tilesAcross
        val startRow = tileY * tileSize
        val startColumn = tileX * tileSize
        // tileRows and tileColumns count only in-grid pixels and feed processedPixels; the loops
        // below still cover the whole tile.
        val tileRows = minOf(tileSize, grid.height - startRow)
        val tileColumns = minOf(tileSize, grid.width - startColumn)
        val pixels = ByteArray(TILE_BYTES)
        var valid = 0L
        for (localY in 0 until tileSize) {
            checkNotCancelled(isCancelled)
            val outputRow = startRow + localY
            // The source coordinate is computed once per row; NaN marks padding rows, which never
            // reach the sampler.
            val sourceY = if (outputRow < grid.height) grid.yAt(outputRow) else Double.NaN
            for (localX in 0 until tileSize) {
                val outputColumn = startColumn + localX
                val color = if (outputRow < grid.height && outputColumn < grid.width) {
                    sampler.sample(grid.xAt(outputColumn), sourceY)
                } else {
                    0
                } ?: 0
                // The sampler's color is packed with alpha in the top byte and red, green and blue
                // below it; only a non-zero alpha counts as a populated pixel, so padding never
                // does.
                if (color ushr 24 != 0) valid += 1L
                val offset = (localY * tileSize + localX) * 4
                // Reorders the packed value into R, G, B, A bytes, matching the four 8-bit samples
                // declared in the directory.
                pixels[offset] = ((color ushr 16) and 0xff).toByte()
                pixels[offset + 1] = ((color ushr 8) and 0xff).toByte()
                pixels[offset + 2] = (color and 0xff).toByte()
                pixels[offset + 3] = ((color ushr 24) and 0xff).toByte()
            }
        }
        return RasterTileResult(
            index = index,
            processedPixels = tileRows.toLong() * tileColumns.toLong(),
            populatedPixels = valid,
            bytes = deflate(pixels),
        )
    }

    /**
     * Produces a zlib-wrapped Deflate stream, the Deflater default and the form that TIFF
     * compression 8 uses; the output buffer starts at half the input size and grows as needed.
     */
    private fun deflate(bytes: ByteArray): ByteArray {
        val compressor = Deflater(DEFLATE_LEVEL)
        try {
            compressor.setInput(bytes)
            compressor.finish()
            val output = ByteArrayOutputStream(bytes.size / 2)
            val buffer = ByteArray(64 * 1024)
            while (!compressor.finished()) {
                val count = compressor.deflate(buffer)
                // A zero-byte result before finished() is treated as an error instead of looping
                // forever.
                if (count <= 0) error("Die GeoTIFF-Komprimierung konnte nicht abgeschlossen werden.")
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        } finally {
            // Releases the compressor's native resources even when compression fails.
            compressor.end()
        }
    }

    /**
     * One 12-byte directory entry: tag, type, count, then a 4-byte value or an offset to the data.
     */
    private fun RandomAccessFile.writeIfdEntry(tag: Int, type: Int, count: Long, valueOrOffset: Long) {
        writeShortLe(tag)
        writeShortLe(type)
        writeIntLe(count)
        writeIntLe(valueOrOffset)
    }

    /**
     * Writes the low 16 bits, least significant byte first; higher bits are dropped without a
     * check.
     */
    private fun RandomAccessFile.writeShortLe(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
    }

    private fun RandomAccessFile.writeIntLe(value: Long) {
        // Rejects negative or oversized values instead of wrapping them, so an overflowed offset
        // fails the export.
        require(value in 0L..UINT32_MAX) { "TIFF-Wert außerhalb des UInt32-Bereichs: $value" }
        write((value and 0xffL).toInt())
        write(((value ushr 8) and 0xffL).toInt())
        write(((value ushr 16) and 0xffL).toInt())
        write(((value ushr 24) and 0xffL).toInt())
    }

    private fun RandomAccessFile.writeDoubleLe(value: Double) {
        val bits = value.toRawBits()
        // Writes the IEEE 754 bit pattern, least significant byte first.
        repeat(8) { write(((bits ushr (it * 8)) and 0xffL).toInt()) }
    }

    /**
     * Rounds up to the next multiple of alignment: align(194, 8) = 200 and align(200, 8) = 200.
     */
    private fun align(value: Long, alignment: Long): Long = ((value + alignment - 1L) / alignment) * alignment

    /**
     * Falls back to a plain, non-atomic move when the file system rejects ATOMIC_MOVE.
     */
    private fun moveAtomically(source: Path, target: Path) {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source, target)
        }
    }

    /**
     * Throws an IllegalStateException; on a worker thread it reaches the caller through the
     * ExecutionException unwrapping in writeGeoTiff.
     */
    private fun checkNotCancelled(isCancelled: () -> Boolean) {
        if (isCancelled()) error("Der Orthofoto-Export wurde abgebrochen.")
    }
}
