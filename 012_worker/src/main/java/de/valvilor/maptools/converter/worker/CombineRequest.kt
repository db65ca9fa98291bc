/*
 * Turns the `combine` worker arguments into a checked request and builds an Osmosis command line
 * that merges several PBF extracts into one output. `parse` reads the option pairs, makes every
 * path absolute and normalized, and gets the bounds from the selection areas. The `init` block
 * then checks the request, so every instance that exists is already valid. `osmosisMergeArguments`
 * is separate and only needs the cropped files, given in merge order.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoRectangleRegion
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Files
import java.nio.file.Path

/**
 * Arbeitsauftrag zum Kombinieren mehrerer PBF-Dateien.
 */
data class CombineRequest(
    val inputs: List<Path>,
    val output: Path,
    val bounds: GeoBounds,
    val cacheDirectory: Path,
    val temporaryDirectory: Path,
    val areas: List<GeoSelectionRegion> = listOf(GeoRectangleRegion(bounds)),
    val preCroppedInputs: Set<Path> = emptySet()
) {
    init {
        // Mindestens zwei verschiedene, vorhandene Quellen, keine davon identisch mit der Ausgabe;
        // die Hülle muss zu den Teilbereichen passen.
        require(inputs.size >= 2) { "Zum Kombinieren werden mindestens zwei Eingabedateien benötigt." }
        // Paths are compared by equality, so duplicates are caught reliably only when the paths
        // are normalized, as `parse` makes them.
        require(inputs.distinct().size == inputs.size) { "Eine Quelldatei wurde mehrfach angegeben." }
        inputs.forEach { input ->
            require(Files.isRegularFile(input)) { "Eingabedatei nicht gefunden: $input" }
            // Both sides are made absolute and normalized, so a path like `dir/../out.pbf` is
            // still seen as the same file as `out.pbf`.
            require(input.toAbsolutePath().normalize() != output.toAbsolutePath().normalize()) {
                "Ein- und Ausgabedatei dürfen nicht identisch sein."
            }
        }
        require(areas.isNotEmpty()) { "Mindestens ein Auswahlbereich ist erforderlich." }
        // The bounds must match the envelope the codec computes from the areas. `parse` meets this
        // by taking the bounds from that same call.
        require(SelectionBoundsCodec.envelope(areas) == bounds) {
            "Die Auswahlhülle stimmt nicht mit den Teilbereichen überein."
        }
        // Pre-cropped sources must be a subset of the inputs, and they are compared as normalized
        // paths.
        require(preCroppedInputs.all(inputs::contains)) {
            "Bereits zugeschnittene Quellen müssen zugleich als Eingabe angegeben sein."
        }
    }

    /**
     * Erzeugt Osmosis-Argumente, die jeden Ausschnitt lesen und sortieren und ab dem zweiten
     * mit `conflictResolutionMethod=version` zusammenführen. Die Ausgabe wird mit
     * `omitmetadata=true` geschrieben.
     *
     * @param croppedInputs Ausschnitte in Merge-Reihenfolge.
     * @param temporaryOutput Zieldatei des Merges.
     * @return Osmosis-Argumente.
     */
    fun osmosisMergeArguments(croppedInputs: List<Path>, temporaryOutput: Path): Array<String> {
        require(croppedInputs.size >= 2) { "Zum Zusammenführen werden mindestens zwei Ausschnitte benötigt." }
        val arguments = mutableListOf<String>()
        // The first extract is only read and sorted. Each later one is read, sorted and merged
        // with the stream built so far. For three inputs this gives 4 + 7 + 7 arguments, plus the
        // 5 write arguments, 23 in total.
        for ((index, input) in croppedInputs.withIndex()) {
            arguments += "--read-pbf"
            arguments += "file=${input.toAbsolutePath().normalize()}"
            arguments += "--sort"
            arguments += "type=TypeThenId"
            if (index > 0) {
                arguments += "--merge"
                arguments += "conflictResolutionMethod=version"
                arguments += "boundRemovedAction=warn"
            }
        }
        arguments += "--write-pbf"
        arguments += "file=${temporaryOutput.toAbsolutePath().normalize()}"
        arguments += "omitmetadata=true"
        arguments += "usedense=true"
        arguments += "compress=deflate"
        return arguments.toTypedArray()
    }

    companion object {
        /**
         * Liest Kombinationsquellen und Auswahlbereiche. Bereits zugeschnittene Quellen werden
         * mit `--pre-cropped-input` vermerkt.
         *
         * @param arguments Argumente des Befehls `combine`.
         * @return Validierte Kombinationsanfrage.
         * @throws IllegalArgumentException bei ungültigen oder widersprüchlichen Argumenten.
         * @throws IllegalStateException wenn `--output` fehlt.
         */
        fun parse(arguments: Array<String>): CombineRequest {
            // The command name must be the first token. Options start at index 1.
            require(arguments.firstOrNull() == "combine") { "Erwarteter Worker-Befehl: combine" }
            val inputs = mutableListOf<Path>()
            val preCroppedInputs = linkedSetOf<Path>()
            val values = mutableMapOf<String, String>()
            var index = 1
            while (index < arguments.size) {
                // Options come as name/value pairs. With `["combine", "--input"]` the index is 1
                // and `2 < 2` fails, so a trailing name without a value is rejected.
                require(index + 1 < arguments.size && arguments[index].startsWith("--")) { "Ungültige Worker-Argumente." }
                val name = arguments[index].removePrefix("--")
                val value = arguments[index + 1]
                // `input` and `pre-cropped-input` may repeat and keep their order. For any other
                // option name, the last value given wins.
                when (name) {
                    "input" -> inputs.add(Path.of(value).toAbsolutePath().normalize())
                    "pre-cropped-input" -> preCroppedInputs.add(Path.of(value).toAbsolutePath().normalize())
                    else -> values[name] = value
                }
                index += 2
            }
            // A missing `--output` throws IllegalStateException through `checkNotNull`, not
            // IllegalArgumentException.
            val output = Path.of(requiredArgument(values, "output")).toAbsolutePath().normalize()
            val areas = SelectionBoundsCodec.fromArguments(values)
            val bounds = SelectionBoundsCodec.envelope(areas)
            // Without `--cache-dir` or `--temp-dir`, these folders are placed next to the output
            // file.
            val cache = values["cache-dir"]?.let { Path.of(it).toAbsolutePath().normalize() }
                ?: output.parent.resolve("cache")
            val temporary = values["temp-dir"]?.let { Path.of(it).toAbsolutePath().normalize() }
                ?: output.parent.resolve(".maptools-temp")
            return CombineRequest(inputs, output, bounds, cache, temporary, areas, preCroppedInputs)
        }

        private fun requiredArgument(values: Map<String, String>, name: String): String =
            checkNotNull(values[name]) { "Worker-Argument --$name fehlt." }
    }
}
