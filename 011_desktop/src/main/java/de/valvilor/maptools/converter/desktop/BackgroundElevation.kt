/*
 * Builds an elevation preview raster for the requested bounds from the given elevation input
 * files, and can stop early once the parent coroutine job ends.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.elevation.ElevationPreviewBuilder
import de.valvilor.maptools.converter.core.elevation.ElevationPreviewRaster
import kotlinx.coroutines.Job
import java.nio.file.Path

internal fun backgroundElevation(elevationSources: List<InputFileInfo>,
                                 bounds: GeoBounds,
                                 parentJob: Job?): ElevationPreviewRaster {
  // Each source is read from its processing path.
  val paths = elevationSources.map {
    Path.of(it.processingPath)
  }
  return ElevationPreviewBuilder.build(inputs = paths,
                                       requestedBounds = bounds,
                                       isCancelled = { parentJob?.isActive == false },
                                       workingDirectory = PlatformDirectories.sessionTemporaryDirectory()
                                           .resolve("pointcloud-preview"))
}
