/*
 * Builds a POI conversion request from worker arguments and checks it. parse takes the command
 * word, pairs the remaining options into a map and normalizes the paths. The init block then
 * rejects an input that is not a regular file, or an output equal to the input.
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
    val areas: List<GeoSelectionRegion>? = null
) {
    init {
        require(Files.isRegularFile(input)) { "POI-Eingabedatei nicht gefunden: $input" }
        require(input != output) { "POI-Eingabe und -Ausgabe müssen verschieden sein." }
    }

    companion object {
        fun parse(arguments: Array<String>): PoiConvertRequest {
            require(arguments.firstOrNull() == "poi-convert") {
                "Erwarteter Worker-Befehl: poi-convert"
            }
            // Remaining arguments are "--name value" pairs.
            val values = arguments.drop(1)
                .chunked(2)
                .associate { pair ->
                    require(pair.size == 2 && pair[0].startsWith("--")) { "Ungültige Worker-Argumente." }
                    // An odd argument count leaves a final chunk of one element, which fails the
                    // check. A repeated name keeps its last value.
                    pair[0].removePrefix("--") to pair[1]
                }
            // Both paths are normalized first, so the init check also catches equal paths written
            // in different forms.
            val input = Path.of(values.required("input")).toAbsolutePath().normalize()
            val output = Path.of(values.required("output")).toAbsolutePath().normalize()
            // Without --temp-dir, the temporary directory is .maptools-temp beside the input.
            // Without --areas, areas stays null.
            return PoiConvertRequest(
                input = input,
                output = output,
                sourceSchema = values.schema("source-schema"),
                targetSchema = values.schema("target-schema"),
                temporaryDirectory = values["temp-dir"]
                    ?.let { Path.of(it).toAbsolutePath().normalize() }
                    ?: input.parent.resolve(".maptools-temp"),
                areas = values["areas"]?.let(SelectionBoundsCodec::decode)
            )
        }

        private fun Map<String, String>.required(name: String): String =
            this[name] ?: error("Worker-Argument --$name fehlt.")

        /**
         * A value that is not an integer throws NumberFormatException, and a value matching no
         * schema or several schemas makes single throw.
         */
        private fun Map<String, String>.schema(name: String): PoiSchemaVersion =
            PoiSchemaVersion.entries.single { it.metadataVersion == required(name).toInt() }
    }
}
