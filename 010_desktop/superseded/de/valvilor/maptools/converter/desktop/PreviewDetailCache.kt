/*
 * Resolves each input into a PreviewDetailSource. OSM PBF inputs are converted once into cached
 * Mapsforge map and POI files that later previews reuse. Mapsforge map and POI inputs are used in
 * place. For a PBF, the cache name joins a sanitized file name with a hash of path, size and
 * modification time. Existing cache files are checked, and only the invalid ones are rebuilt by
 * the worker. Progress text goes to onStatus, and isCancelled is handed to the worker.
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

internal object PreviewDetailCache {
    fun prepare(
        inputs: List<InputFileInfo>,
        strings: AppStrings = LocalizationCatalog.strings(AppLanguage.GERMAN),
        onStatus: (String) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): List<PreviewDetailSource> {
        // The directory is created even when no input is a PBF.
        val cacheDirectory = PlatformDirectories.previewCacheDirectory().resolve("detail")
        Files.createDirectories(cacheDirectory)
        // Inputs are handled in order. index + 1 and inputs.size feed the progress text, for
        // example 2 of 3.
        return inputs.mapIndexed { index, input ->
            when (input.format) {
                InputFormat.MAPSFORGE_MAP -> PreviewDetailSource(input, Path.of(input.path))
                InputFormat.MAPSFORGE_POI -> PreviewDetailSource(input, null, Path.of(input.path))
                else -> {
                    // Any format other than the two Mapsforge ones must be OSM_PBF, otherwise this
                    // throws IllegalArgumentException.
                    require(input.format == InputFormat.OSM_PBF)
                    val source = Path.of(input.path).toAbsolutePath().normalize()
                    val identity = source.safeName() + "-" + source.identity()
                    val map = cacheDirectory.resolve("$identity.map")
                    val poi = cacheDirectory.resolve("$identity.poi")
                    // A cached map counts only if its metadata reads and its bounds intersect the
                    // input's bounds. A read error or missing input bounds marks it invalid
                    // instead of throwing.
                    val mapValid = Files.isRegularFile(map) && runCatching {
                        MapsforgeMapSource.readMetadata(map).bounds.intersects(requireNotNull(input.bounds))
                    }.getOrDefault(false)
                    val poiValid = Files.isRegularFile(poi) && runCatching {
                        ExportOutputValidator.validateMapsforgePoi(poi, PoiSchemaVersion.V4)
                    }.isSuccess
                    // Free space is checked before anything is deleted, so a low-space failure
                    // leaves the existing cache files in place.
                    if (!mapValid || !poiValid) {
                        val storage = PlatformDirectories.previewStorageStatus(input.sizeBytes)
                        require(storage.hasEnoughSpace) {
                            strings("detail.storage_low", formatFileSize(storage.requiredBytes), formatFileSize(storage.usableBytes), storage.directory)
                        }
                        // Invalid files are removed before the build. A valid file is kept and
                        // passed as a null path, so the worker does not rebuild it.
                        if (!mapValid) Files.deleteIfExists(map)
                        if (!poiValid) Files.deleteIfExists(poi)
                        onStatus(strings("detail.build_once", index + 1, inputs.size))
                        WorkerLauncher.mapsforge(
                            sourcePath = source,
                            mapPath = if (!mapValid) map else null,
                            poiPath = if (!poiValid) poi else null,
                            bounds = requireNotNull(input.bounds),
                            selection = ContentSelection(),
                            mapFormatVersion = MapFormatVersion.V5,
                            poiSchemaVersion = PoiSchemaVersion.V4,
                            onOutput = { line ->
                                if ("status=running" in line) {
                                    onStatus(strings("detail.building", index + 1, inputs.size))
                                }
                            },
                            isCancelled = isCancelled,
                        )
                    }
                    // The cache paths are returned after a build without checking again whether
                    // the worker wrote them.
                    PreviewDetailSource(input, map, poi)
                }
            }
        }
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen are replaced, and the result
     * is capped at 72 characters. For example, "my map.osm.pbf" becomes "my_map.osm.pbf".
     */
    private fun Path.safeName(): String =
        fileName.toString().replace(Regex("[^A-Za-z0-9._-]"), "_").take(72)

    // Cache key from path, size and modification time, so changed sources are rebuilt.
    private fun Path.identity(): String {
        // The receiver is the absolute, normalized path from prepare, so different relative
        // spellings of the same file give one key.
        val value = "${toString()}|${Files.size(this)}|${Files.getLastModifiedTime(this).toMillis()}"
        // Only the first 10 digest bytes are kept, which gives 20 hex characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(10)
            .joinToString("") { "%02x".format(it) }
    }
}
