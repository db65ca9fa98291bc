/*
 * Prepares detail sources for the preview. Mapsforge map and POI inputs are used in place.
 * OSM-data inputs are converted once into a cached .map and .poi pair under the preview cache's
 * "detail" directory. A cached pair is reused only if the map's bounds intersect the input bounds
 * and the POI file validates as schema V4. Any invalid half is deleted and rebuilt through
 * WorkerLauncher.mapsforge before the source is returned.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object PreviewDetailCache {
    fun prepare(
        inputs: List<InputFileInfo>,
        strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
        onStatus: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): List<PreviewDetailSource> {
        val cacheDirectory = PlatformDirectories.previewCacheDirectory().resolve("detail")
        Files.createDirectories(cacheDirectory)
        // The result list matches the inputs one to one and in order. Inputs are handled one after
        // another, so each build blocks the next input.
        return inputs.mapIndexed { index, input ->
            if (input.format == InputFormat.MAPSFORGE_MAP) {
                PreviewDetailSource(input, mapPath = Path.of(input.processingPath))
            } else if (input.format == InputFormat.MAPSFORGE_POI) {
                PreviewDetailSource(input, mapPath = null, poiPath = Path.of(input.processingPath))
            } else {
                // Any format that is neither Mapsforge map nor POI must be OSM data; otherwise the
                // call fails with IllegalArgumentException.
                require(input.format.isOsmData)
                val source = Path.of(input.processingPath).toAbsolutePath().normalize()
                // For example, "my map (1).osm.pbf" becomes "my_map__1_.osm.pbf-" followed by 20
                // hex characters.
                val name = "${safeName(source)}-${identity(source)}"
                val target = cacheDirectory.resolve("$name.map")
                val poiTarget = cacheDirectory.resolve("$name.poi")
                // Unreadable metadata, null input bounds or non-intersecting bounds all count as
                // an invalid map, because runCatching turns them into false.
                val mapValid = Files.isRegularFile(target) &&
                    runCatching {
                        MapsforgeMapSource.readMetadata(target).bounds.intersects(requireNotNull(input.bounds))
                    }.getOrDefault(false)
                val poiValid = Files.isRegularFile(poiTarget) &&
                    runCatching { ExportOutputValidator.validateMapsforgePoi(poiTarget, PoiSchemaVersion.V4) }.isSuccess
                // Free space is checked only when something must be built. A shortage fails with
                // the localized message.
                if (!mapValid || !poiValid) {
                    val storage = PlatformDirectories.previewStorageStatus(input.sizeBytes)
                    require(storage.hasEnoughSpace) {
                        strings(
                            "detail.storage_low",
                            formatFileSize(storage.requiredBytes),
                            formatFileSize(storage.usableBytes),
                            storage.directory
                        )
                    }
                    // Only the invalid half is deleted. takeUnless then passes null for the valid
                    // half, so the worker builds just what is missing.
                    if (!mapValid) Files.deleteIfExists(target)
                    if (!poiValid) Files.deleteIfExists(poiTarget)
                    // index + 1 gives a 1-based position next to the total input count.
                    onStatus(strings("detail.build_once", index + 1, inputs.size))
                    WorkerLauncher.mapsforge(
                        input = source,
                        mapOutput = target.takeUnless { mapValid },
                        poiOutput = poiTarget.takeUnless { poiValid },
                        bounds = requireNotNull(input.bounds),
                        content = ContentSelection(),
                        mapFormatVersion = MapFormatVersion.V5,
                        poiSchemaVersion = PoiSchemaVersion.V4,
                        onLogLine = { line ->
                            if (line.contains("status=running")) {
                                // The status changes to the building message each time a worker
                                // log line contains "status=running".
                                onStatus(strings("detail.building", index + 1, inputs.size))
                            }
                        },
                        isCancelled = isCancelled
                    )
                }
                PreviewDetailSource(input, mapPath = target, poiPath = poiTarget)
            }
        }
    }

    /**
     * Characters other than letters, digits, '.', '_' and '-' become '_', and the result is cut to
     * 72 characters.
     */
    private fun safeName(source: Path): String =
        source.fileName.toString().replace(Regex("[^A-Za-z0-9._-]"), "_").take(72)

    // Short hash over path, size and modification time, so changed inputs get a fresh cache entry.
    private fun identity(source: Path): String {
        // Files.size and getLastModifiedTime throw if the source cannot be read. Keeping the first
        // 10 digest bytes gives 20 hex characters.
        val raw = "$source|${Files.size(source)}|${Files.getLastModifiedTime(source).toMillis()}"
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            .take(10).joinToString("") { "%02x".format(it) }
    }
}
