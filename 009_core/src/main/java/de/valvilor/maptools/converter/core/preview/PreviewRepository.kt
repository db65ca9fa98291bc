/*
 * Returns a preview dataset for a source file, reusing a cached copy when it still matches the
 * source and otherwise building a new one. A new build scans the file with PbfBlockScanner and
 * passes the resulting index to PreviewDatasetBuilder. It then tries to save the result under a
 * name built from the path, size and modification time. The progress and cancellation callbacks
 * reach both the scanning and building stages.
 */
package de.valvilor.maptools.converter.core.preview

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.pbf.PbfBlockScanner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.nameWithoutExtension

object PreviewRepository {
    fun loadOrBuild(
        source: Path,
        bounds: GeoBounds,
        cacheDirectory: Path,
        onProgress: (PreviewBuildProgress) -> Unit = {},
        isCancelled: () -> Boolean = { false },
    ): PreviewLoadResult {
        val cacheFile = cacheFile(source, cacheDirectory)
        if (Files.isRegularFile(cacheFile)) {
            // A cache file that cannot be read counts as missing, so the dataset is rebuilt.
            val cached = runCatching { PreviewDatasetStore.read(cacheFile) }.getOrNull()
            if (cached != null && PreviewDatasetStore.matchesSource(cached, source)) {
                return PreviewLoadResult(dataset = cached.dataset, loadedFromCache = true)
            }
        }
        val index =
            PbfBlockScanner.scan(
                path = source,
                onProgress = { progress ->
                    onProgress(
                        PreviewBuildProgress(
                            phase = PreviewBuildPhase.SCANNING,
                            completed = progress.blocksRead,
                            total = 0,
                        )
                    )
                },
                isCancelled = isCancelled,
            )
        val dataset =
            PreviewDatasetBuilder.build(
                source = source,
                selectedBounds = bounds,
                index = index,
                onProgress = onProgress,
                isCancelled = isCancelled,
            )
        val cached =
            CachedPreviewDataset(
                sourceSize = index.sourceSize,
                sourceLastModifiedMillis = index.sourceLastModifiedMillis,
                sourceSha256 = index.sourceSha256,
                dataset = dataset,
            )
        return PreviewLoadResult(
            dataset = dataset,
            loadedFromCache = false,
            cacheWarning = PreviewDatasetStore.writeBestEffort(cached, cacheFile)?.let { "${source.fileName}: $it" },
        )
    }

    private fun cacheFile(source: Path, cacheDirectory: Path): Path {
        val safeName = source.nameWithoutExtension.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        val identity = "${source.toAbsolutePath().normalize()}|${Files.size(source)}|${Files.getLastModifiedTime(source).toMillis()}"
        val key = identity.hashCode().toUInt().toString(16)
        return cacheDirectory.resolve("$safeName-$key.mtpv")
    }
}
