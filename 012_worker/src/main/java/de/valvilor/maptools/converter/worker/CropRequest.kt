/*
 * Parses and checks a worker's "crop" command for a map file and can turn it into Osmosis
 * command-line arguments. parse reads key/value arguments, builds the selection regions through
 * SelectionBoundsCodec and sets bounds to their envelope. The init block then checks that input,
 * output and regions are consistent. osmosisArguments works only when the request holds exactly
 * one rectangle.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Files
import java.nio.file.Path

internal data class CropRequest(
    val input: Path,
    val output: Path,
    val bounds: GeoBounds,
    val cacheDirectory: Path,
    val temporaryDirectory: Path,
    val areas: List<GeoSelectionRegion> = listOf(GeoRectangleRegion(bounds)),
) {
    init {
        // Paths are compared after making them absolute and normalized, so "data/../map.pbf" and
        // "map.pbf" count as the same file.
        require(Files.isRegularFile(input)) { "Eingabedatei nicht gefunden: $input" }
        require(input.toAbsolutePath().normalize() != output.toAbsolutePath().normalize()) {
            "Ein- und Ausgabedatei dürfen nicht identisch sein."
        }
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        // This keeps bounds and areas in agreement, since osmosisArguments reads only bounds.
        require(SelectionBoundsCodec.envelope(areas) == bounds) {
            "Die Auswahlhülle stimmt nicht mit den Teilbereichen überein."
        }
    }

    fun osmosisArguments(temporaryOutput: Path): Array<String> {
        // A multi-region or non-rectangular selection is rejected here because the Osmosis box
        // filter takes one box.
        require(areas.size == 1 && areas.single() is GeoRectangleRegion) {
            "Der Osmosis-Einzelzuschnitt unterstützt nur ein Rechteck."
        }
        return arrayOf(
            "--read-pbf", "file=${input.toAbsolutePath().normalize()}",
            "--bounding-box",
            "left=${bounds.west}",
            "right=${bounds.east}",
            "top=${bounds.north}",
            "bottom=${bounds.south}",
            "completeWays=yes",
            "completeRelations=yes",
            "clipIncompleteEntities=false",
            "--write-pbf", "file=${temporaryOutput.toAbsolutePath().normalize()}",
            "omitmetadata=false",
            "usedense=true",
            "compress=deflate",
        )
    }

    companion object {
        fun parse(arguments: Array<String>): CropRequest {
            require(arguments.firstOrNull() == "crop") { "Erwarteter Worker-Befehl: crop" }
            // Tokens after "crop" are read in pairs, so "crop --input a.pbf --output b.pbf" gives
            // {input=a.pbf, output=b.pbf}. An odd count leaves a one-element chunk and fails, and
            // a repeated key keeps its last value.
            val values = arguments.drop(1).chunked(2).associate { pair ->
                require(pair.size == 2 && pair[0].startsWith("--")) { "Ungültige Worker-Argumente." }
                pair[0].removePrefix("--") to pair[1]
            }

            fun required(name: String): String = values[name]
                ?: error("Worker-Argument --$name fehlt.")

            val output = Path.of(required("output")).toAbsolutePath().normalize()
            val areas = SelectionBoundsCodec.fromArguments(values)
            val input = Path.of(required("input")).toAbsolutePath().normalize()
            // When not given, the cache and temporary directories default to "cache" and
            // ".maptools-temp" next to the output file.
            return CropRequest(
                input = input,
                output = output,
                bounds = SelectionBoundsCodec.envelope(areas),
                cacheDirectory = values["cache-dir"]
                    ?.let { Path.of(it).toAbsolutePath().normalize() }
                    ?: output.parent.resolve("cache"),
                temporaryDirectory = values["temp-dir"]
                    ?.let { Path.of(it).toAbsolutePath().normalize() }
                    ?: output.parent.resolve(".maptools-temp"),
                areas = areas,
            )
        }
    }
}
