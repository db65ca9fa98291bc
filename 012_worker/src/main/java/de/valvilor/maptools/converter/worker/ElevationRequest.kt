/*
 * Parses and checks the worker's arguments for the "elevation" command. parse reads "--name value"
 * pairs, turns paths into normalized absolute paths, and falls back to a ".maptools-temp" folder
 * beside the output when no temp dir is given. The constructor's init block then rejects bad
 * requests: no inputs, an input that is not a regular file, no selection areas, or an output that
 * is also an input.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.ElevationOutputFormat
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Files
import java.nio.file.Path

internal data class ElevationRequest(
    val inputs: List<Path>,
    val output: Path,
    val outputFormat: ElevationOutputFormat,
    val temporaryDirectory: Path,
    val areas: List<GeoSelectionRegion>,
) {
    init {
        require(inputs.isNotEmpty()) { "Mindestens eine Höhendatenquelle ist erforderlich." }
        // The first call finds the missing file for the message, and it runs only when the check
        // fails.
        require(inputs.all(Files::isRegularFile)) { "Höhendatenquelle nicht gefunden: ${inputs.first { !Files.isRegularFile(it) }}" }
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        // Both sides are made absolute and normalized first, so "dem/../a.tif" and "a.tif" count
        // as the same file.
        require(inputs.none { it.toAbsolutePath().normalize() == output.toAbsolutePath().normalize() }) {
            "Ein- und Ausgabe dürfen nicht identisch sein."
        }
    }

    companion object {
        fun parse(arguments: Array<String>): ElevationRequest {
            require(arguments.firstOrNull() == "elevation") { "Erwarteter Worker-Befehl: elevation" }
            // Arguments after the command come as "--name value" pairs.
            val options = arguments.drop(1).chunked(2)
            // An odd number of arguments leaves a last chunk of size 1, which fails here; for
            // example "elevation --output" gives the chunk ["--output"].
            require(options.all { it.size == 2 && it[0].startsWith("--") }) { "Ungültige Worker-Argumente." }

            // --input may be given more than once, and each one is kept in order.
            val inputs = options.filter { it[0] == "--input" }
                .map { Path.of(it[1]).toAbsolutePath().normalize() }
            // associate keeps the last value for a repeated name, so a repeated single-valued
            // option takes its last value.
            val values = options.associate { it[0].removePrefix("--") to it[1] }
            val output = Path.of(values.required("output")).toAbsolutePath().normalize()

            return ElevationRequest(
                inputs = inputs,
                output = output,
                outputFormat = ElevationOutputFormat.valueOf(values.required("format")),
                temporaryDirectory = values["temp-dir"]?.let { Path.of(it).toAbsolutePath().normalize() }
                    ?: output.parent.resolve(".maptools-temp"),
                areas = SelectionBoundsCodec.fromArguments(values),
            )
        }

        /**
         * A missing option throws IllegalStateException, not IllegalArgumentException.
         */
        private fun Map<String, String>.required(name: String): String =
            checkNotNull(this[name]) { "Worker-Argument --$name fehlt." }
    }
}
