/*
 * Turns worker command-line arguments into a checked POI merge job. The companion parse expects
 * the "poi-merge" command followed by "--name value" pairs. It pairs inputs with schemas by
 * position and fills in output, target schema, temporary directory and areas. The init block then
 * checks the result.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Files
import java.nio.file.Path

data class PoiMergeRequest(
    val sources: List<PoiMergeSource>,
    val output: Path,
    val targetSchema: PoiSchemaVersion,
    val temporaryDirectory: Path,
    val areas: List<GeoSelectionRegion>,
) {
    /**
     * Runs on every construction, copy included, so requests built outside parse face the same
     * checks.
     */
    init {
        require(sources.isNotEmpty()) { "Mindestens eine POI-Eingabedatei ist erforderlich." }
        sources.forEach { require(Files.isRegularFile(it.path)) { "POI-Eingabedatei nicht gefunden: ${it.path}" } }
        require(areas.isNotEmpty()) { "Mindestens ein POI-Auswahlbereich ist erforderlich." }
        // Absolute normalized paths make "./a.poi" and "a.poi" equal, so the output cannot
        // overwrite an input.
        require(sources.none { it.path.toAbsolutePath().normalize() == output.toAbsolutePath().normalize() }) {
            "POI-Eingabe und -Ausgabe müssen verschieden sein."
        }
    }

    companion object {
        fun parse(arguments: Array<String>): PoiMergeRequest {
            require(arguments.firstOrNull() == "poi-merge") { "Erwarteter Worker-Befehl: poi-merge" }
            // Arguments after the command come as "--name value" pairs.
            val values = arguments.drop(1).chunked(2).also { pairs ->
                require(pairs.all { it.size == 2 && it[0].startsWith("--") }) { "Ungültige Worker-Argumente." }
            }
            // The nth --input goes with the nth --source-schema, so "--input a --source-schema 7
            // --input b --source-schema 9" yields (a,7) and (b,9).
            val inputs = values.filter { it[0] == "--input" }
                .map { Path.of(it[1]).toAbsolutePath().normalize() }
            val schemas = values.filter { it[0] == "--source-schema" }
                .map { schema(it[1]) }
            require(inputs.size == schemas.size) { "Jede POI-Eingabe benötigt genau eine Schemaversion." }
            // For a repeated flag the last value wins, e.g. the second --output.
            val single = values.associate { it[0].removePrefix("--") to it[1] }
            val output = Path.of(single.required("output")).toAbsolutePath().normalize()
            // Without --temp-dir, ".maptools-temp" beside the output is used.
            return PoiMergeRequest(
                sources = inputs.zip(schemas, ::PoiMergeSource),
                output = output,
                targetSchema = schema(single.required("target-schema")),
                temporaryDirectory = single["temp-dir"]
                    ?.let { Path.of(it).toAbsolutePath().normalize() }
                    ?: output.parent.resolve(".maptools-temp"),
                areas = SelectionBoundsCodec.fromArguments(single),
            )
        }

        /**
         * Non-numeric text or no single version with that number throws.
         */
        private fun schema(value: String): PoiSchemaVersion =
            PoiSchemaVersion.entries.single { it.metadataVersion == value.toInt() }

        /**
         * A missing flag throws IllegalStateException, not IllegalArgumentException.
         */
        private fun Map<String, String>.required(name: String): String =
            checkNotNull(this[name]) { "Worker-Argument --$name fehlt." }
    }
}
