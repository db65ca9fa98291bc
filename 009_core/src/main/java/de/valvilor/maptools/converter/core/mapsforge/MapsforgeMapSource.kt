/*
 * Reads Mapsforge map files through the mapsforge MapFile reader and turns them into metadata, a
 * reduced preview dataset, or an OSM PBF export. Preview building and export both clip the
 * requested bounds to the file's bounding box and split them into tiles at zoom 12 or the file's
 * maximum zoom, whichever is lower. Each tile is read separately, so progress callbacks and
 * cancellation checks run between chunks. For previews, a PreviewAccumulator keeps points,
 * polylines and labels under per-chunk budgets and drops repeats by stable 64-bit hashes; finished
 * previews are cached on disk. For export, chunks feed a disk-backed materializer that is finished
 * and then written to PBF. Map files are opened only through withMapFile, which closes them even
 * when cancellation throws.
 */
package de.valvilor.maptools.converter.core.mapsforge

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.MapsforgeMapMetadata
import de.valvilor.maptools.converter.core.pbf.MtciPbfWritePhase
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriteProgress
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriteReport
import de.valvilor.maptools.converter.core.preview.CachedPreviewDataset
import de.valvilor.maptools.converter.core.preview.MAX_PREVIEW_LABELS
import de.valvilor.maptools.converter.core.preview.MAX_PREVIEW_POINTS
import de.valvilor.maptools.converter.core.preview.MAX_PREVIEW_POLYLINES
import de.valvilor.maptools.converter.core.preview.PreviewBuildPhase
import de.valvilor.maptools.converter.core.preview.PreviewBuildProgress
import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.preview.PreviewDatasetStore
import de.valvilor.maptools.converter.core.preview.PreviewFeatureClass
import de.valvilor.maptools.converter.core.preview.PreviewFeatureClassifier
import de.valvilor.maptools.converter.core.preview.PreviewLabel
import de.valvilor.maptools.converter.core.preview.PreviewLabelClass
import de.valvilor.maptools.converter.core.preview.PreviewLoadResult
import de.valvilor.maptools.converter.core.preview.PreviewPoint
import de.valvilor.maptools.converter.core.preview.PreviewPolyline
import de.valvilor.maptools.converter.core.preview.previewName
import de.valvilor.maptools.converter.core.unionOrNull
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.io.path.nameWithoutExtension
import kotlin.math.max
import kotlin.math.min
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Tag
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.datastore.MapReadResult
import org.mapsforge.map.datastore.Way
import org.mapsforge.map.reader.MapFile

object MapsforgeMapSource {

    fun readMetadata(source: Path): MapsforgeMapMetadata = withMapFile(source) { mapFile ->
        val info = mapFile.mapFileInfo
        // Zoom levels arrive as bytes from the file header and are widened to Int here.
        MapsforgeMapMetadata(
            bounds = info.boundingBox.toGeoBounds(),
            fileVersion = info.fileVersion,
            zoomLevelMin = info.zoomLevelMin.toInt(),
            zoomLevelMax = info.zoomLevelMax.toInt(),
            createdBy = info.createdBy,
            languagesPreference = info.languagesPreference,
        )
    }

    fun loadOrBuildPreview(
        source: Path,
        bounds: GeoBounds,
        cacheDirectory: Path,
        onProgress: (PreviewBuildProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): PreviewLoadResult {
        // The cache file name depends on the source path, size and modification time. Editing or
        // moving the source therefore points to a new file name, and the old entry is never found.
        val cacheFile = previewCacheFile(source, cacheDirectory)
        if (Files.isRegularFile(cacheFile)) {
            // An unreadable cache file is ignored and the preview is rebuilt.
            runCatching { PreviewDatasetStore.read(cacheFile) }.getOrNull()?.takeIf { cached ->
                PreviewDatasetStore.matchesSource(cached, source)
            }?.let { cached -> return PreviewLoadResult(cached.dataset, loadedFromCache = true) }
        }

        // This is reported before the map file is opened, so a caller sees activity even while a
        // large file is still being opened.
        onProgress(PreviewBuildProgress(PreviewBuildPhase.SCANNING, 0, 1))
        val dataset = withMapFile(source) { mapFile ->
            checkCancellation(isCancelled)
            // A single accumulator spans all chunks, so its seen-hash sets drop features that
            // several neighbouring tiles return more than once.
            val accumulator = PreviewAccumulator(bounds)
            forEachPreviewChunk(mapFile, bounds) { result, completed, total ->
                checkCancellation(isCancelled)
                // The chunk total sets the per-chunk budgets. With more chunks, each chunk gets a
                // smaller share of the global limits, so the whole preview stays within them.
                accumulator.add(result, total, isCancelled)
                onProgress(
                    PreviewBuildProgress(
                        phase = PreviewBuildPhase.BUILDING_GEOMETRIES,
                        completed = completed,
                        total = total,
                    ),
                )
            }
            accumulator.build()
        }
        // A failed cache write does not fail the call. The returned message, prefixed with the
        // source file name, is handed back as cacheWarning and the freshly built dataset is still
        // returned.
        val warning = PreviewDatasetStore.writeBestEffort(
            entry = CachedPreviewDataset(
                sourceSize = Files.size(source),
                sourceLastModifiedMillis = Files.getLastModifiedTime(source).toMillis(),
                sourceSha256 = sourceIdentityHash(source),
                dataset = dataset,
            ),
            cacheFile = cacheFile,
        )?.let { cacheWarning ->
            "${source.fileName}: $cacheWarning"
        }

        return PreviewLoadResult(dataset, loadedFromCache = false, cacheWarning = warning)
    }

    fun loadDetailedPreview(
        source: Path,
        visibleBounds: GeoBounds,
        datasetBounds: GeoBounds,
    ): PreviewDataset =
        withMapFile(source) { mapFile ->
            if (!mapFile.boundingBox().toGeoBounds().intersects(visibleBounds)) {
                // Fails early when the view lies entirely outside the file, before any tile is
                // read.
                throw IllegalArgumentException("Die Mapsforge-Quelle überschneidet die sichtbare Kartenfläche nicht.")
            }
            // The accumulator is labelled with datasetBounds, not visibleBounds. Only the visible
            // area is read, but the result keeps the full dataset's bounds.
            val accumulator = PreviewAccumulator(datasetBounds, detailed = true)
            // With one chunk, each budget equals the full preview maximum. Cancellation is never
            // checked here because the check always returns false.
            accumulator.add(read(mapFile, visibleBounds), totalChunks = 1) { false }
            accumulator.build()
        }

    fun exportToPbf(
        source: Path,
        output: Path,
        bounds: GeoBounds,
        namespace: Int = 0,
        onProgress: (MtciPbfWriteProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        temporaryDirectory: Path = defaultTemporaryDirectory(output),
        onSourceProgress: (processedChunks: Int, totalChunks: Int, queuedObjects: Long) -> Unit =
            { _, _, _ -> },
    ): MtciPbfWriteReport = exportToPbf(
        source = source,
        output = output,
        areas = listOf(GeoRectangleRegion(bounds)),
        namespace = namespace,
        onProgress = onProgress,
        isCancelled = isCancelled,
        temporaryDirectory = temporaryDirectory,
        onSourceProgress = onSourceProgress,
    )

    fun exportToPbf(
        source: Path,
        output: Path,
        areas: List<GeoSelectionRegion>,
        namespace: Int = 0,
        onProgress: (MtciPbfWriteProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
        temporaryDirectory: Path = defaultTemporaryDirectory(output),
        onSourceProgress: (processedChunks: Int, totalChunks: Int, queuedObjects: Long) -> Unit =
            { _, _, _ -> },
    ): MtciPbfWriteReport = withMapFile(source) { mapFile ->
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        // The PBF header bounds cover the union of all areas, including areas that miss the file
        // and are skipped below.
        val bounds = requireNotNull(areas.map { it.bounds }.unionOrNull())
        // The namespace is limited to three decimal digits. The value is passed on to the
        // materializer and is not used in this file.
        require(namespace in 0..999) { "Ungültiger Mapsforge-ID-Namensraum: $namespace" }
        // At least one area must touch the file; areas that do not are filtered out next instead
        // of failing the call.
        require(areas.any { mapFile.boundingBox().toGeoBounds().intersects(it.bounds) }) {
            "Die Mapsforge-Quelle überschneidet den gewählten Ausschnitt nicht."
        }
        checkCancellation(isCancelled)
        val mapBounds = mapFile.boundingBox().toGeoBounds()
        val relevantAreas = areas.filter { area ->
            mapBounds.intersects(area.bounds)
        }
        // This has to use the same tile arithmetic as forEachPreviewChunk. Otherwise the running
        // count passed to onSourceProgress would not reach totalChunks.
        val totalChunks = relevantAreas.sumOf { area ->
            previewChunkCount(mapFile, area.bounds)
        }
        var completedChunks = 0
        MapsforgeDiskMaterializer.create(temporaryDirectory, namespace).use { materializer ->
            relevantAreas.forEach { area ->
                forEachPreviewChunk(mapFile, area.bounds) { result, completedInArea, _ ->
                    checkCancellation(isCancelled)
                    // Every chunk is checked against the full areas list, not only the area that
                    // produced it. Non-rectangular regions and overlapping areas are decided by
                    // the materializer.
                    materializer.add(result, areas, isCancelled)
                    // Progress is cumulative across areas. For example, with areas of 6 and 4
                    // chunks, the third chunk of the second area reports 6 + 3 = 9 of 10.
                    onSourceProgress(completedChunks + completedInArea, totalChunks, materializer.writtenObjectCount)
                }
                // The offset grows by the area's whole chunk count only after all of its chunks
                // have been handled.
                completedChunks += previewChunkCount(mapFile, area.bounds)
            }
            checkCancellation(isCancelled)
            // Queued areas become ways and relations here, so the totals below include them.
            materializer.finish(isCancelled)
            // These counts are read after finish, so they are the final totals. The progress
            // mapping below attaches the matching total to each write phase.
            val expectedNodes = materializer.nodeCount
            val expectedWays = materializer.wayCount
            val expectedRelations = materializer.relationCount
            materializer.writeToPbf(
                output = output,
                bounds = bounds,
                onProgress = { progress ->
                    val expectedObjects = when (progress.phase) {
                        MtciPbfWritePhase.NODES -> expectedNodes
                        MtciPbfWritePhase.WAYS -> expectedWays
                        MtciPbfWritePhase.RELATIONS -> expectedRelations
                    }
                    onProgress(progress.copy(expectedObjects = expectedObjects))
                },
                isCancelled = isCancelled,
            )
        }
    }

    /**
     * Reads every object in the bounds at the file's maximum zoom. The bounds are clipped to the
     * file first, so the tile range never goes past the file's edges.
     */
    private fun read(mapFile: MapFile, bounds: GeoBounds): MapReadResult {
        val info = mapFile.mapFileInfo
        val fileBounds = info.boundingBox.toGeoBounds()
        val clipped = GeoBounds(
            west = max(bounds.west, fileBounds.west),
            south = max(bounds.south, fileBounds.south),
            east = min(bounds.east, fileBounds.east),
            north = min(bounds.north, fileBounds.north),
        )
        // Reading at the highest zoom stored in the file returns the full detail the file has for
        // this area.
        val zoom = info.zoomLevelMax
        val topLeft = Tile(
            MercatorProjection.longitudeToTileX(clipped.west, zoom),
            MercatorProjection.latitudeToTileY(clipped.north, zoom),
            zoom,
            info.tilePixelSize,
        )
        // nextDown and nextUp move the east and south edges just inside the box. An edge lying
        // exactly on a tile boundary would otherwise add an extra column to the east or an extra
        // row to the south, since tile Y grows southward.
        val bottomRight = Tile(
            MercatorProjection.longitudeToTileX(Math.nextDown(clipped.east), zoom),
            MercatorProjection.latitudeToTileY(Math.nextUp(clipped.south), zoom),
            zoom,
            info.tilePixelSize,
        )
        // Objects from neighbouring tiles are passed through deduplicate before being returned.
        return mapFile.readMapData(topLeft, bottomRight).deduplicate()
    }

    /**
     * Walks the clipped bounds tile by tile, row by row from north to south, and calls action with
     * each tile's read result and a 1-based completed count.
     */
    private fun forEachPreviewChunk(
        mapFile: MapFile,
        bounds: GeoBounds,
        action: (MapReadResult, completedChunks: Int, totalChunks: Int) -> Unit,
    ) {
        val info = mapFile.mapFileInfo
        val fileBounds = info.boundingBox.toGeoBounds()
        val clipped = GeoBounds(
            west = max(bounds.west, fileBounds.west),
            south = max(bounds.south, fileBounds.south),
            east = min(bounds.east, fileBounds.east),
            north = min(bounds.north, fileBounds.north),
        )
        // Chunk tiles are never finer than zoom 12. A file whose maximum zoom is lower is split at
        // that maximum instead.
        val zoom = min(PREVIEW_CHUNK_ZOOM.toInt(), info.zoomLevelMax.toInt()).toByte()
        val left = MercatorProjection.longitudeToTileX(clipped.west, zoom)
        val right = MercatorProjection.longitudeToTileX(Math.nextDown(clipped.east), zoom)
        val top = MercatorProjection.latitudeToTileY(clipped.north, zoom)
        val bottom = MercatorProjection.latitudeToTileY(Math.nextUp(clipped.south), zoom)
        // For example, tile columns 10..12 and rows 5..6 give 3 × 2 = 6 chunks.
        val total = (right - left + 1) * (bottom - top + 1)
        var completed = 0
        for (tileY in top..bottom) {
            for (tileX in left..right) {
                val tile = Tile(tileX, tileY, zoom, info.tilePixelSize)
                val tileBounds = tile.boundingBox.toGeoBounds()
                // Each chunk is the tile narrowed to the requested bounds, so edge tiles read only
                // the part that was asked for.
                val chunkBounds = GeoBounds(
                    west = max(clipped.west, tileBounds.west),
                    south = max(clipped.south, tileBounds.south),
                    east = min(clipped.east, tileBounds.east),
                    north = min(clipped.north, tileBounds.north),
                )
                val result = read(mapFile, chunkBounds)
                completed += 1
                action(result, completed, total)
            }
        }
    }

    /**
     * Gives the same count forEachPreviewChunk reports as its total, without reading any data.
     */
    private fun previewChunkCount(mapFile: MapFile, bounds: GeoBounds): Int {
        val info = mapFile.mapFileInfo
        val fileBounds = info.boundingBox.toGeoBounds()
        val clipped = GeoBounds(
            west = max(bounds.west, fileBounds.west),
            south = max(bounds.south, fileBounds.south),
            east = min(bounds.east, fileBounds.east),
            north = min(bounds.north, fileBounds.north),
        )
        val zoom = min(PREVIEW_CHUNK_ZOOM.toInt(), info.zoomLevelMax.toInt()).toByte()
        val left = MercatorProjection.longitudeToTileX(clipped.west, zoom)
        val right = MercatorProjection.longitudeToTileX(Math.nextDown(clipped.east), zoom)
        val top = MercatorProjection.latitudeToTileY(clipped.north, zoom)
        val bottom = MercatorProjection.latitudeToTileY(Math.nextUp(clipped.south), zoom)
        return (right - left + 1) * (bottom - top + 1)
    }

    /**
     * Collects preview geometry and labels from one or more read results. Duplicates are dropped
     * using hash keys, and the number of added items is capped per call and overall.
     */
    private class PreviewAccumulator(
        private val bounds: GeoBounds,
        private val detailed: Boolean = false,
    ) {
        val points = ArrayList<PreviewPoint>()
        val polylines = ArrayList<PreviewPolyline>()
        val labels = ArrayList<PreviewLabel>()
        /**
         * These sets hold hashes, not objects. Two different features whose hashes collide count
         * as one and only the first is kept.
         */
        private val seenPoints = HashSet<Long>()
        private val seenLines = HashSet<Long>()
        private val seenLabels = HashSet<Long>()
        /**
         * These count every object read, including those dropped by budgets or classification. The
         * preview can thus report how much the source held.
         */
        private var sourceNodeCount = 0L
        private var sourceWayCount = 0L

        fun add(result: MapReadResult, totalChunks: Int, isCancelled: () -> Boolean) {
            sourceNodeCount += result.pois.size
            sourceWayCount += result.ways.size
            // The share per chunk never falls below a floor. For example, with a limit of 500
            // spread over 100 chunks, 5 is raised to 8; the overall size checks still stop growth
            // at the limit.
            val pointBudget = (MAX_PREVIEW_POINTS / totalChunks).coerceAtLeast(8)
            val labelBudget = (MAX_PREVIEW_LABELS / totalChunks).coerceAtLeast(8)
            val lineBudget = (MAX_PREVIEW_POLYLINES / totalChunks).coerceAtLeast(40)
            var addedPoints = 0
            var addedLabels = 0
            // Polyline counts are kept per feature class for this call only, indexed by ordinal.
            val addedClasses = IntArray(PreviewFeatureClass.entries.size)

            result.pois.forEachIndexed { index, point ->
                if (index % 10_000 == 0) checkCancellation(isCancelled)
                val tags = point.tags.normalized(point.layer)
                // The hash covers the position and the normalized tags. The same point seen in two
                // chunks gives the same id.
                val id = point.position.stablePointHash(tags)
                val featureClass = PreviewFeatureClassifier.isPoi(tags, id, detailed)
                if (
                    addedPoints < pointBudget &&
                    points.size < MAX_PREVIEW_POINTS &&
                    featureClass &&
                    seenPoints.add(id)
                ) {
                    points += PreviewPoint(point.position.latitude, point.position.longitude, PreviewFeatureClass.POI)
                    addedPoints += 1
                }
                // Labels have their own budget, so a point that missed the point budget can still
                // get a label.
                if (addedLabels < labelBudget && labels.size < MAX_PREVIEW_LABELS) {
                    val name = tags.previewName()
                    val labelDefinition = PreviewFeatureClassifier.nodeLabel(tags)
                        ?: (PreviewLabelClass.POI to 36).takeIf { name != null && featureClass }
                    val labelKey = name?.let { point.position.stableLabelHash(it) }
                    if (name != null && labelDefinition != null && labelKey != null && seenLabels.add(labelKey)) {
                        labels += PreviewLabel(
                            latitude = point.position.latitude,
                            longitude = point.position.longitude,
                            text = name,
                            labelClass = labelDefinition.first,
                            importance = labelDefinition.second,
                        )
                        addedLabels += 1
                    }
                }
            }

            result.ways.forEachIndexed { index, way ->
                if (index % 5_000 == 0) checkCancellation(isCancelled)
                val tags = way.tags.normalized(way.layer)
                val id = way.stableWayHash(tags)
                // Ways the classifier gives no class for are skipped, including for labels.
                val featureClass = PreviewFeatureClassifier.classifyWay(tags, id, detailed) ?: return@forEachIndexed
                // A class gets its weight as a percentage of the line budget. For example, a
                // budget of 400 gives LOCAL_ROAD 400 × 20 / 100 = 80, while RAILWAY's 20 is kept;
                // at a budget of 40, RAILWAY's 2 is raised to 4.
                val classBudget = (lineBudget * previewClassWeight(featureClass) / 100).coerceAtLeast(4)
                // A way can have several coordinate arrays. Each one with at least two points
                // becomes its own polyline and counts against the class budget.
                way.latLongs.forEach { lineArray ->
                    if (
                        lineArray.size >= 2 &&
                        polylines.size < MAX_PREVIEW_POLYLINES &&
                        addedClasses[featureClass.ordinal] < classBudget
                    ) {
                        // The line key includes the class, so the same coordinates under two
                        // classes give two separate polylines.
                        val key = lineArray.stableLineHash(featureClass)
                        if (seenLines.add(key)) {
                            polylines += PreviewPolyline(lineArray.toCoordinateArray(), featureClass)
                            addedClasses[featureClass.ordinal] += 1
                        }
                    }
                }
                val name = tags.previewName()
                val labelDefinition = PreviewFeatureClassifier.wayLabel(featureClass)
                // The way's label position is used when set; otherwise the label goes on the first
                // point of the first coordinate array.
                val labelPoint = way.labelPosition ?: way.latLongs.firstOrNull()?.firstOrNull()
                val key = labelPoint?.takeIf { name != null }?.stableLabelHash(name!!)
                if (
                    name != null &&
                    labelDefinition != null &&
                    labelPoint != null &&
                    key != null &&
                    addedLabels < labelBudget &&
                    labels.size < MAX_PREVIEW_LABELS &&
                    seenLabels.add(key)
                ) {
                    labels += PreviewLabel(
                        latitude = labelPoint.latitude,
                        longitude = labelPoint.longitude,
                        text = name,
                        labelClass = labelDefinition.first,
                        importance = labelDefinition.second,
                    )
                    addedLabels += 1
                }
            }
        }

        /**
         * Labels are sorted by importance, highest first, so callers working through the list in
         * order reach the most important labels first.
         */
        fun build(): PreviewDataset = PreviewDataset(
            bounds = bounds,
            points = points,
            polylines = polylines,
            sourceNodeCount = sourceNodeCount,
            sourceWayCount = sourceWayCount,
            labels = labels.sortedByDescending { it.importance },
        )
    }

    /**
     * Tile zoom used to split large areas into chunks for preview and export.
     */
    private const val PREVIEW_CHUNK_ZOOM = 12

    /**
     * Percentages of the per-chunk line budget for each class. POI gets 0, so only the floor of 4
     * in add applies to it.
     */
    private fun previewClassWeight(featureClass: PreviewFeatureClass): Int =
        when (featureClass) {
            PreviewFeatureClass.MAJOR_ROAD -> 10
            PreviewFeatureClass.MINOR_ROAD -> 12
            PreviewFeatureClass.LOCAL_ROAD -> 20
            PreviewFeatureClass.PATH -> 25
            PreviewFeatureClass.RAILWAY -> 5
            PreviewFeatureClass.WATERWAY -> 5
            PreviewFeatureClass.LAND -> 10
            PreviewFeatureClass.BUILDING -> 12
            PreviewFeatureClass.WATER_AREA -> 5
            PreviewFeatureClass.URBAN_AREA -> 8
            PreviewFeatureClass.POI -> 0
        }

    private fun LatLong.stablePointHash(tags: Map<String, String>): Long = StableHasher()
        .putCoordinate(this)
        .putTags(tags)
        .value

    private fun Way.stableWayHash(tags: Map<String, String>): Long {
        val hasher = StableHasher().putTags(tags)
        // Each coordinate array's length is hashed before its points, so splitting the same points
        // into arrays differently gives a different hash.
        latLongs.forEach { geometry ->
            hasher.putLong(geometry.size.toLong())
            geometry.forEach(hasher::putCoordinate)
        }
        return hasher.value
    }

    private fun Array<LatLong>.stableLineHash(featureClass: PreviewFeatureClass): Long {
        val hasher = StableHasher()
            .putLong(featureClass.ordinal.toLong())
            .putLong(size.toLong())
        forEach(hasher::putCoordinate)
        return hasher.value
    }

    private fun LatLong.stableLabelHash(text: String): Long = StableHasher()
        .putCoordinate(this)
        .putString(text)
        .value

    /**
     * Coordinates are interleaved longitude first. For example, (lat 50, lon 8) and (lat 51, lon
     * 9) become [8, 50, 9, 51].
     */
    private fun Array<LatLong>.toCoordinateArray(): DoubleArray {
        val output = DoubleArray(size * 2)
        forEachIndexed { index, latLong ->
            output[index * 2] = latLong.longitude
            output[index * 2 + 1] = latLong.latitude
        }
        return output
    }

    /**
     * Tags with a blank key or value are dropped. For a way in layer 2 with no layer tag, "layer"
     * = "2" is added, so the layer also affects the hashes and classification.
     */
    private fun List<Tag>.normalized(layer: Byte): Map<String, String> = buildMap {
        this@normalized.filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .forEach { put(it.key, it.value) }
        if (layer != 0.toByte() && !containsKey("layer")) put("layer", layer.toString())
    }

    private fun BoundingBox.toGeoBounds(): GeoBounds = GeoBounds(
        west = minLongitude,
        south = minLatitude,
        east = maxLongitude,
        north = maxLatitude,
    )

    /**
     * For example, "my map (v2).map" becomes "my_map__v2_-" followed by 16 hex characters of the
     * identity hash and "-map.mtpv". The name part is limited to 80 characters.
     */
    private fun previewCacheFile(source: Path, cacheDirectory: Path): Path =
        cacheDirectory.resolve("${
            source.nameWithoutExtension.replace(Regex("[^A-Za-z0-9._-]"), "_")
                .take(80)
        }-${sourceIdentityHash(source).take(16)}-map.mtpv")

    /**
     * Returns the SHA-256 of the absolute normalized path, the file size and the modification
     * time, as lowercase hex. It is used both in the cache file name and as the stored source
     * hash.
     */
    private fun sourceIdentityHash(source: Path): String {
        val normalizedPath = source.toAbsolutePath().normalize()
        val fileSize = Files.size(source)
        val modifiedMillis = Files.getLastModifiedTime(source).toMillis()
        val identity = "$normalizedPath|$fileSize|$modifiedMillis"
        return MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(StandardCharsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Inline so that return statements in block can leave the calling function. The file is closed
     * in finally, also when a CancellationException or a require failure leaves block.
     */
    private inline fun <T> withMapFile(source: Path, block: (MapFile) -> T): T {
        require(Files.isRegularFile(source)) { "Mapsforge-Quelle nicht gefunden: $source" }
        val mapFile = MapFile(source.toFile())
        try {
            return block(mapFile)
        } finally {
            mapFile.close()
        }
    }

    /**
     * Cancellation is signalled by throwing, which unwinds through withMapFile and the
     * materializer's use block and closes both.
     */
    private fun checkCancellation(isCancelled: () -> Boolean) {
        if (isCancelled()) throw CancellationException("Mapsforge-Verarbeitung abgebrochen.")
    }

    /**
     * Defaults to a "maptools-temp" folder next to the output file.
     */
    private fun defaultTemporaryDirectory(output: Path): Path =
        output.toAbsolutePath().normalize().parent.resolve("maptools-temp")

    // 64-bit FNV-1a style hash, fed byte by byte from each long.
    private class StableHasher {
        // Starting value of the hash; each byte fed in changes it.
        var value: Long = -0x340d631b7bdddcdbL
            private set

        // Feeds the eight bytes of item, lowest byte first. Each byte is XORed into the value,
        // which is then multiplied by the prime with 64-bit wraparound.
        fun putLong(item: Long): StableHasher {
            var current = item
            repeat(8) {
                value = value xor (current and 0xff)
                value *= 0x100000001b3L
                current = current ushr 8
            }
            return this
        }

        fun putString(item: String): StableHasher {
            item.forEach { putLong(it.code.toLong()) }
            // The -1 end marker keeps neighbouring strings apart, so "ab" followed by "c" hashes
            // differently from "a" followed by "bc".
            return putLong(-1)
        }

        // Coordinates are rounded to 1e-7 degrees. For example, 50.12345674 becomes 501234567, so
        // tiny floating-point differences between reads do not change the hash.
        fun putCoordinate(coordinate: LatLong): StableHasher = this
            .putLong(Math.round(coordinate.latitude * 10_000_000.0))
            .putLong(Math.round(coordinate.longitude * 10_000_000.0))

        fun putTags(tags: Map<String, String>): StableHasher {
            // Tags are hashed in sorted key order, so the same tags in a different order give the
            // same hash.
            tags.toSortedMap().forEach { (key, value) ->
                putString(key)
                putString(value)
            }
            return this
        }
    }
}
