/*
 * Builds the preview state for the current inputs by loading each map source in turn, then an
 * optional combined raster image preview and an optional elevation preview, and folding everything
 * into one UI state. While it works it writes Loading states into the shared previewState inside
 * mutable snapshots, numbering the stages one after another so the progress count keeps running
 * from map sources into raster and elevation. A failure in one source is recorded and logged, and
 * the remaining sources still load. CancellationException is rethrown so that cancelling the
 * caller aborts the whole build.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.elevation.ElevationPreviewBuilder
import de.valvilor.maptools.converter.core.elevation.ElevationPreviewRaster
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource
import de.valvilor.maptools.converter.core.preview.PreviewBuildProgress
import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.preview.PreviewDatasetCombiner
import de.valvilor.maptools.converter.core.preview.PreviewLoadResult
import de.valvilor.maptools.converter.core.preview.PreviewRepository
import de.valvilor.maptools.converter.core.raster.RasterImagePreview
import de.valvilor.maptools.converter.core.raster.RasterImagePreviewBuilder

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

/**
 * previewSourceCount is passed unchanged as the total in every Loading state, while the indices
 * assigned here continue past the map sources into the raster and elevation stages.
 */
internal fun loadedPreviewState(
    currentSources: InputSourceSet,
    strings: AppStrings,
    bounds: GeoBounds,
    previewSourceCount: Int,
    previewState: MutableState<PreviewUiState>,
    parentJob: Job?,
    includeElevationInInitialPreview: Boolean,
): PreviewUiState {
    val cacheDirectory = PlatformDirectories.previewCacheDirectory()
    val results = mutableListOf<PreviewLoadResult>()
    val failures = mutableListOf<PreviewSourceFailure>()
    currentSources.previewSources.forEachIndexed { index, input ->
        val sourceNumber = index + 1
        val progress: (PreviewBuildProgress) -> Unit = { buildProgress ->
            Snapshot.withMutableSnapshot {
                previewState.value = PreviewUiState.Loading(buildProgress, sourceNumber, previewSourceCount)
            }
        }
        try {
            results +=
                if (input.format.isOsmData) {
                    // isCancelled becomes true only once a non-null parentJob stops being active.
                    // With no job, null == false is false, so the build is never told to stop.
                    PreviewRepository.loadOrBuild(
                        source = input.processingPath.let(Path::of),
                        bounds = requireNotNull(input.bounds),
                        cacheDirectory = cacheDirectory,
                        onProgress = progress,
                        isCancelled = { parentJob?.isActive == false },
                    )
                } else if (input.format == InputFormat.MAPSFORGE_MAP) {
                    MapsforgeMapSource.loadOrBuildPreview(
                        source = input.processingPath.let(Path::of),
                        bounds = requireNotNull(input.bounds),
                        cacheDirectory = cacheDirectory,
                        onProgress = progress,
                        isCancelled = { parentJob?.isActive == false },
                    )
                } else if (input.format == InputFormat.MAPSFORGE_POI) {
                    // POI previews have no cache path and always report loadedFromCache false. Any
                    // POI input therefore makes the combined Ready state non-cached.
                    PreviewLoadResult(
                        dataset =
                            MapsforgePoiSource.loadPreview(
                                path = input.processingPath.let(Path::of),
                                bounds = requireNotNull(input.bounds),
                            ),
                        loadedFromCache = false,
                    )
                } else {
                    // error throws, so an unsupported format becomes a per-source failure instead
                    // of ending the loop.
                    error(strings("error.format_unsupported", input.format.displayName))
                }
        } catch (exception: CancellationException) {
            // This catch must stay above the generic one, because
            // java.util.concurrent.CancellationException is itself an Exception and would
            // otherwise be swallowed as a failure.
            throw exception
        } catch (exception: Exception) {
            failures += PreviewSourceFailure(input, exception)
            PreviewProblemLog.append(input, exception)
        }
    }
    // Mapping an empty list to null skips the raster stage entirely, including its Loading update.
    val rasterImages = currentSources.rasterImageSources.ifEmpty { null }
    val rasterImagePreview =
        rasterImages?.let { sources ->
            Snapshot.withMutableSnapshot {
                // The raster stage takes the index after the map sources. With 3 map sources it is
                // shown as 4, with no byte progress.
                previewState.value =
                    PreviewUiState.Loading(
                        progress = null,
                        sourceIndex = currentSources.previewSources.size + 1,
                        sourceCount = previewSourceCount,
                        rasterImage = true,
                    )
            }
            try {
                RasterImagePreviewBuilder.build(
                    inputs = sources.map { Path.of(it.processingPath) },
                    requestedBounds = bounds,
                    isCancelled = { parentJob?.isActive == false },
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // All raster inputs go through one builder call, so a single exception is recorded
                // against every raster source.
                sources.forEach { failures += PreviewSourceFailure(source = it, exception = exception) }
                sources.forEach { PreviewProblemLog.append(it, exception) }
                null
            }
        }
    val pointCloudSources = currentSources.elevationSources.ifEmpty { null }
    // Elevation is built only when point cloud sources exist and includeElevationInInitialPreview
    // is set. Otherwise it stays null and records no failures. Its index adds the raster source
    // count, not a single raster step: 2 map sources plus 2 raster sources give index 5.
    val elevationPreview =
        pointCloudSources?.takeIf { includeElevationInInitialPreview }?.let { sources ->
            val sourceNumber =
                currentSources.previewSources.size + currentSources.rasterImageSources.size + 1
            Snapshot.withMutableSnapshot {
                previewState.value =
                    PreviewUiState.Loading(
                        progress = null,
                        sourceIndex = sourceNumber,
                        sourceCount = previewSourceCount,
                        elevation = true,
                    )
            }
            try {
                ElevationPreviewBuilder.build(
                    inputs = sources.map { Path.of(it.processingPath) },
                    requestedBounds = bounds,
                    isCancelled = { parentJob?.isActive == false },
                    workingDirectory = PlatformDirectories.sessionTemporaryDirectory().resolve("pointcloud-preview"),
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                sources.forEach { failures += PreviewSourceFailure(source = it, exception = exception) }
                sources.forEach { PreviewProblemLog.append(it, exception) }
                null
            }
        }
    return when {
        // Failed is returned only when no stage produced anything. This includes the case with no
        // sources at all, where the failure list is empty.
        results.isEmpty() && elevationPreview == null && rasterImagePreview == null -> {
            PreviewUiState.Failed(previewFailureSummary(failures, strings))
        }

        else -> {
            val dataset =
                if (results.isEmpty()) {
                    // An empty dataset over the requested bounds lets a raster-only or
                    // elevation-only preview still reach Ready with a valid render index.
                    PreviewDataset(bounds, emptyList(), emptyList(), 0L, 0L)
                } else {
                    PreviewDatasetCombiner.combine(
                        bounds = bounds,
                        datasets = results.map { it.dataset },
                    )
                }
            PreviewUiState.Ready(
                dataset = dataset,
                loadedFromCache = results.isNotEmpty() && results.all { it.loadedFromCache },
                renderIndex = PreviewRenderIndex.build(dataset),
                elevationPreview = elevationPreview,
                rasterImagePreview = rasterImagePreview,
                mapSourceCount = currentSources.previewSources.size,
                warnings =
                    buildList {
                        // Cache warnings come first. Each failure is then summarized on its own,
                        // giving one warning per failed source.
                        addAll(results.mapNotNull { it.cacheWarning })
                        addAll(
                            failures.map { failure ->
                                previewFailureSummary(listOf(failure), strings)
                            },
                        )
                    },
            )
        }
    }
}
