/*
 * Loads a preview for each preview input in order, then builds a single elevation raster from all
 * elevation inputs, and folds the results into one PreviewUiState. While work runs, progress goes
 * into previewState as Loading values. A source that throws is recorded as a failure and logged
 * instead of stopping the loop, while cancellation is rethrown. The result is Failed only when no
 * preview loaded and no elevation was built; otherwise it is Ready, with a combined dataset and
 * warnings.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.elevation.ElevationPreviewBuilder
import de.valvilor.maptools.converter.core.mapsforge.MapsforgeMapSource
import de.valvilor.maptools.converter.core.preview.PreviewBuildProgress
import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.preview.PreviewDatasetCombiner
import de.valvilor.maptools.converter.core.preview.PreviewLoadResult
import de.valvilor.maptools.converter.core.preview.PreviewRepository

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal fun loadedPreviewState(
    currentSources: InputSourceSet,
    strings: AppStrings,
    bounds: GeoBounds,
    previewSourceCount: Int,
    previewState: MutableState<PreviewUiState>,
    parentJob: Job?,
): PreviewUiState {
    val cacheDirectory = PlatformDirectories.previewCacheDirectory()
    val loaded = mutableListOf<PreviewLoadResult>()
    val failures = mutableListOf<PreviewSourceFailure>()
    currentSources.previewSources.forEachIndexed { index, input ->
        try {
            // Reports a one-based position, so the first source shows as 1 of previewSourceCount.
            val progress: (PreviewBuildProgress) -> Unit = {
                Snapshot.withMutableSnapshot {
                    previewState.value = PreviewUiState.Loading(
                        progress = it,
                        sourceIndex = index + 1,
                        sourceCount = previewSourceCount,
                    )
                }
            }
            // Missing bounds make requireNotNull throw, and an unsupported format throws from
            // error. Both are caught below and become failures for that source only.
            loaded += when (input.format) {
                InputFormat.OSM_PBF -> PreviewRepository.loadOrBuild(
                    source = Path.of(input.path),
                    bounds = requireNotNull(input.bounds),
                    cacheDirectory = cacheDirectory,
                    onProgress = progress,
                    cancellationRequested = { parentJob?.isActive == false },
                )
                InputFormat.MAPSFORGE_MAP -> MapsforgeMapSource.loadOrBuildPreview(
                    source = Path.of(input.path),
                    bounds = requireNotNull(input.bounds),
                    cacheDirectory = cacheDirectory,
                    onProgress = progress,
                    cancellationRequested = { parentJob?.isActive == false },
                )
                InputFormat.MAPSFORGE_POI -> PreviewLoadResult(
                    MapsforgePoiSource.loadPreview(Path.of(input.path), requireNotNull(input.bounds)),
                    loadedFromCache = false,
                )
                else -> error(strings("error.format_unsupported", input.format.displayName))
            }
        } catch (exception: CancellationException) {
            // Rethrown before the generic catch, so a cancelled job ends the whole load instead of
            // being recorded as a source failure.
            throw exception
        } catch (exception: Exception) {
            failures += PreviewSourceFailure(input, exception)
            PreviewProblemLog.append(input, exception)
        }
    }

    // Elevation sources are built as one raster after all preview sources.
    val elevation = currentSources.elevationSources.takeIf { it.isNotEmpty() }?.let { inputs ->
        val sourceIndex = currentSources.previewSources.size + 1
        // Elevation takes the slot after the last preview source: with three preview sources it
        // shows as index 4.
        Snapshot.withMutableSnapshot {
            previewState.value = PreviewUiState.Loading(null, sourceIndex, previewSourceCount, elevation = true)
        }
        try {
            ElevationPreviewBuilder.build(inputs.map { Path.of(it.path) }, bounds) {
                parentJob?.isActive == false
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // One exception fails the whole raster, so every elevation input gets its own failure
            // entry and log line with the same exception.
            inputs.forEach { failures += PreviewSourceFailure(it, exception) }
            inputs.forEach { PreviewProblemLog.append(it, exception) }
            null
        }
    }

    // For example, with two failed sources and elevation built, the state is still Ready and those
    // two failures become warnings.
    return if (loaded.isEmpty() && elevation == null) {
        PreviewUiState.Failed(previewFailureSummary(failures, strings))
    } else {
        // When only elevation succeeded, an empty dataset over the requested bounds stands in for
        // the map data.
        val combined = if (loaded.isEmpty()) {
            PreviewDataset(bounds, emptyList(), emptyList(), 0, 0)
        } else {
            PreviewDatasetCombiner.combine(bounds, loaded.map { it.dataset })
        }
        // loadedFromCache needs at least one loaded source, because all on an empty list would be
        // true.
        PreviewUiState.Ready(
            dataset = combined,
            warning = buildList {
                addAll(loaded.mapNotNull { it.cacheWarning })
                // Each failure is summarised on its own, giving one warning per failed input after
                // the cache warnings.
                addAll(failures.map { previewFailureSummary(listOf(it), strings) })
            },
            loadedFromCache = loaded.isNotEmpty() && loaded.all { it.loadedFromCache },
            index = PreviewRenderIndex.build(combined),
            elevation = elevation,
            sourceCount = currentSources.previewSources.size,
        )
    }
}
