/*
 * Builds a checked raster-image request from worker arguments that start with "raster-image".
 * parse collects every --input in order, reads the other options as --name value pairs and
 * requires selection areas. init rejects empty inputs or areas, missing files and an output equal
 * to any input.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Files
import java.nio.file.Path

data class RasterImageRequest(
    val inputs: List<Path>,
    val output: Path,
    val temporaryDirectory: Path,
    val areas: List<GeoSelectionRegion>,
) {
    init {
        require(inputs.isNotEmpty()) { "Mindestens eine Bildrasterquelle ist erforderlich." }
        inputs.forEach { require(Files.isRegularFile(it)) { "Bildrasterquelle nicht gefunden: $it" } }
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        require(inputs.none { it.toAbsolutePath().normalize() == output.toAbsolutePath().normalize() }) {
            "Ein- und Ausgabe dürfen nicht identisch sein."
        }
    }

    companion object {
        fun parse(arguments: Array<String>): RasterImageRequest {
            require(arguments.firstOrNull() == "raster-image") { "Erwarteter Worker-Befehl: raster-image" }
            val pairs = arguments.drop(1).chunked(2)
            // This runs before any lookup, so a lone trailing argument or a value in the name
            // position fails here.
            require(pairs.all { it.size == 2 && it[0].startsWith("--") }) { "Ungültige Worker-Argumente." }
            val inputs = pairs.filter { it[0] == "--input" }.map { Path.of(it[1]).toAbsolutePath().normalize() }
            // Repeated --input entries collapse to the last one in this map, but inputs above
            // already holds all of them.
            val values = pairs.associate { it[0].removePrefix("--") to it[1] }
            fun required(name: String): String = values[name] ?: error("Worker-Argument --$name fehlt.")
            val output = Path.of(required("output")).toAbsolutePath().normalize()
            val temporaryDirectory =
                values["temp-dir"]?.let { Path.of(it).toAbsolutePath().normalize() } ?: output.parent.resolve(".maptools-temp")
            return RasterImageRequest(inputs, output, temporaryDirectory, SelectionBoundsCodec.fromArguments(values))
        }
    }
}
