/*
 * Builds a checked POI schema conversion request from worker arguments that start with
 * "poi-convert". parse reads the remaining arguments as --name value pairs, makes the paths
 * absolute and normalized, and picks both schemas by metadata version. The init block then checks
 * the input before the object exists.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Files
import java.nio.file.Path

data class PoiConvertRequest(
    val input: Path,
    val output: Path,
    val sourceSchema: PoiSchemaVersion,
    val targetSchema: PoiSchemaVersion,
    val temporaryDirectory: Path,
    val areas: List<GeoSelectionRegion>? = null,
) {
    init {
        require(Files.isRegularFile(input)) { "POI-Eingabedatei nicht gefunden: $input" }
        // This compares the paths as given; after parse both are absolute and normalized, so two
        // spellings of the same file still match.
        require(input != output) { "POI-Eingabe und -Ausgabe müssen verschieden sein." }
    }

    companion object {
        fun parse(arguments: Array<String>): PoiConvertRequest {
            require(arguments.firstOrNull() == "poi-convert") { "Erwarteter Worker-Befehl: poi-convert" }
            // A lone trailing argument forms a one-element chunk and fails the check, and a
            // repeated name keeps its last value.
            val values = arguments.drop(1).chunked(2).associate { pair ->
                require(pair.size == 2 && pair[0].startsWith("--")) { "Ungültige Worker-Argumente." }
                pair[0].removePrefix("--") to pair[1]
            }
            fun required(name: String): String = values[name] ?: error("Worker-Argument --$name fehlt.")
            fun schema(name: String): PoiSchemaVersion =
                PoiSchemaVersion.entries.single { it.metadataVersion == required(name).toInt() }
            val input = Path.of(required("input")).toAbsolutePath().normalize()
            val output = Path.of(required("output")).toAbsolutePath().normalize()
            val temporaryDirectory =
                values["temp-dir"]?.let { Path.of(it).toAbsolutePath().normalize() } ?: input.parent.resolve(".maptools-temp")
            return PoiConvertRequest(
                input = input,
                output = output,
                sourceSchema = schema("source-schema"),
                targetSchema = schema("target-schema"),
                temporaryDirectory = temporaryDirectory,
                areas = SelectionBoundsCodec.optionalFromArguments(values),
            )
        }
    }
}
