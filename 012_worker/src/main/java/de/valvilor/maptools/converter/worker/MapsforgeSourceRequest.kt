/*
 * Holds the arguments of one mapsforge-source worker call. parse builds it from the command line,
 * and init validates it on every construction.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Files
import java.nio.file.Path

/**
 * Arbeitsauftrag, eine Mapsforge-.map-Datei für die gewählten Bereiche als PBF bereitzustellen.
 */
internal data class MapsforgeSourceRequest(
    val input: Path,
    val output: Path,
    val areas: List<GeoSelectionRegion>,
    val namespace: Int,
    val temporaryDirectory: Path,
) {
    init {
        require(Files.isRegularFile(input)) { "Eingabedatei nicht gefunden: $input" }
        // Both paths are normalized before comparing, so a/../b.map and b.map count as the same
        // file.
        require(input.toAbsolutePath().normalize() != output.toAbsolutePath().normalize()) {
            "Ein- und Ausgabedatei dürfen nicht identisch sein."
        }
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
    }

    companion object {
        fun parse(arguments: Array<String>): MapsforgeSourceRequest {
            require(arguments.firstOrNull() == "mapsforge-source") { "Erwarteter Worker-Befehl: mapsforge-source" }
            // Reads the arguments after the command as --name value pairs. For example, "--input
            // a.map --output b.pbf" gives input=a.map and output=b.pbf. An odd count fails, and a
            // repeated name keeps its last value.
            val values = arguments.drop(1).chunked(2).associate { pair ->
                require(pair.size == 2 && pair[0].startsWith("--")) { "Ungültige Worker-Argumente." }
                pair[0].removePrefix("--") to pair[1]
            }
            fun required(name: String): String = values[name] ?: error("Worker-Argument --$name fehlt.")
            // The output is resolved first because the default temporary directory is
            // .maptools-temp beside it.
            val output = Path.of(required("output")).toAbsolutePath().normalize()
            // namespace defaults to 0 when absent. A non-integer value makes toInt throw
            // NumberFormatException.
            return MapsforgeSourceRequest(
                input = Path.of(required("input")).toAbsolutePath().normalize(),
                output = output,
                areas = SelectionBoundsCodec.fromArguments(values),
                namespace = values["namespace"]?.toInt() ?: 0,
                temporaryDirectory = values["temp-dir"]?.let { Path.of(it).toAbsolutePath().normalize() }
                    ?: output.parent.resolve(".maptools-temp"),
            )
        }
    }
}
