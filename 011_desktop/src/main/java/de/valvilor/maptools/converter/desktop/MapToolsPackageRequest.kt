/*
 * Carries the inputs for one package. Unless they are given, packageId and createdAt take a new
 * random UUID and the current instant at construction.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import java.time.Instant
import java.util.UUID

data class MapToolsPackageRequest(
    val target: Path,
    val title: String,
    val producerVersion: String,
    val bounds: GeoBounds,
    val datasets: List<MapToolsPackageDatasetInput>,
    val packageId: UUID = UUID.randomUUID(),
    val createdAt: Instant = Instant.now(),
)
