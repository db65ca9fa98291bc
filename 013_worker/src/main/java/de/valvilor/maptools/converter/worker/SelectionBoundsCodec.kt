/*
 * Builds lists of selection regions from an argument map: inline "areas" text, a selection file
 * named by "areas-file", or else one rectangle from west, south, east and north values. Text
 * encoding and decoding go to SelectionRegionTextCodec, and envelope merges the regions' bounds
 * into one box.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.SelectionRegionTextCodec
import de.valvilor.maptools.converter.core.unionOrNull
import java.nio.file.Files
import java.nio.file.Path

object SelectionBoundsCodec {
    fun encode(regions: List<GeoSelectionRegion>): String = SelectionRegionTextCodec.encode(regions)

    fun decode(value: String): List<GeoSelectionRegion> = SelectionRegionTextCodec.decode(value)

    fun fromArguments(values: Map<String, String>): List<GeoSelectionRegion> =
        optionalFromArguments(values) ?: listOf(
            GeoRectangleRegion(
                GeoBounds(
                    west = values.getValue("west").toDouble(),
                    south = values.getValue("south").toDouble(),
                    east = values.getValue("east").toDouble(),
                    north = values.getValue("north").toDouble(),
                ),
            ),
        )

    fun optionalFromArguments(values: Map<String, String>): List<GeoSelectionRegion>? {
        // Giving both keys fails here, before any file is touched.
        require(!values.containsKey("areas") || !values.containsKey("areas-file")) {
            "--areas und --areas-file dürfen nicht gemeinsam verwendet werden."
        }
        // When "areas" is present, the file branch never runs, so no file is read or deleted.
        return values["areas"]?.let(::decode) ?: values["areas-file"]?.let { path ->
            val selectionFile = Path.of(path).toAbsolutePath().normalize()
            require(Files.isRegularFile(selectionFile)) {
                "Auswahldatei nicht gefunden: $selectionFile"
            }
            // The limit is 16 × 1024 × 1024 = 16,777,216 bytes, and a file of exactly that size
            // passes.
            require(Files.size(selectionFile) <= 16L * 1024L * 1024L) {
                "Die Auswahldatei ist größer als 16 MiB."
            }
            // The selection file is consumed: it is removed once it has been read.
            try {
                decode(Files.readString(selectionFile))
            } finally {
                // Because this sits in finally, the file is also deleted when decoding throws.
                Files.deleteIfExists(selectionFile)
            }
        }
    }

    /**
     * requireNotNull turns a null union into an IllegalArgumentException.
     */
    fun envelope(regions: List<GeoSelectionRegion>): GeoBounds =
        requireNotNull(regions.map(GeoSelectionRegion::bounds).unionOrNull())
}
