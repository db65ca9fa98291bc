/*
 * Describes and validates one worker run that turns a single PBF source file into a Mapsforge .map
 * file, a .poi file or both. parse reads a flat "mapsforge --key value …" argument array, resolves
 * paths, version enums, processor type, bounds and content flags, and hands them to the
 * constructor, whose checks run on every instance. A finished request is then rendered into writer
 * argument arrays by mapArguments and poiArguments, which share the same input and bounding box.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.MapsforgeProcessorPolicy
import de.valvilor.maptools.converter.core.MapsforgeProcessorType
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Files
import java.nio.file.Path

/**
 * Validierte Worker-Beschreibung für genau einen Quelldateidurchlauf.
 */
data class MapsforgeRequest(
    val input: Path,
    val mapOutput: Path?,
    val poiOutput: Path?,
    val bounds: GeoBounds,
    val content: ContentSelection,
    val mapFormatVersion: MapFormatVersion,
    val poiSchemaVersion: PoiSchemaVersion,
    val processorType: MapsforgeProcessorType,
    val temporaryDirectory: Path,
) {
    /**
     * Runs for every instance, parsed or built directly: the input must already exist as a regular
     * file, at least one output must be requested, and a .poi output is refused unless the
     * points-of-interest group is selected.
     */
    init {
        require(Files.isRegularFile(input)) { "Eingabedatei nicht gefunden: $input" }
        require(mapOutput != null || poiOutput != null) { "Mindestens eine Mapsforge-Ausgabe fehlt." }
        require(poiOutput == null || content.pointsOfInterest) {
            "Eine .poi-Ausgabe benötigt die Inhaltsgruppe Points of Interest."
        }
    }

    /**
     * The output path and tag mapping are passed in, not taken from mapOutput. The start position
     * is the box centre: south 50, north 52, west 8, east 10 gives "51.0,9.0". Tag values are
     * enabled only for format V5.
     */
    fun mapArguments(
        output: Path,
        tagMapping: Path,
    ): Array<String> =
        arrayOf(
            "--read-pbf", "file=$input",
            "--mapfile-writer",
            "file=$output",
            "type=${processorType.cliValue}",
            "bbox=${bounds.south},${bounds.west},${bounds.north},${bounds.east}",
            "map-start-position=${(bounds.south + bounds.north) / 2},${(bounds.west + bounds.east) / 2}",
            "map-start-zoom=12",
            "tag-values=${mapFormatVersion == MapFormatVersion.V5}",
            "preferred-languages=de,en",
            "tag-conf-file=$tagMapping",
            "comment=Map data (c) OpenStreetMap contributors",
            "progress-logs=true",
            "threads=${mapWriterThreads()}",
        )

    /**
     * Clamps the processor count to 1..8, so 16 cores give 8 threads, 4 give 4 and 0 gives 1; the
     * parameter lets callers supply a count instead of the runtime's.
     */
    internal fun mapWriterThreads(
        availableProcessors: Int = Runtime.getRuntime().availableProcessors(),
    ): Int = availableProcessors.coerceIn(1, MAX_MAP_WRITER_THREADS)

    /**
     * Uses the same south,west,north,east box order as mapArguments but passes no thread count or
     * tag mapping.
     */
    fun poiArguments(output: Path): Array<String> =
        arrayOf(
            "--read-pbf", "file=$input",
            "--poi-writer", "file=$output",
            "bbox=${bounds.south},${bounds.west},${bounds.north},${bounds.east}",
            "all-tags=true",
            "preferred-language=de",
            "comment=Map data (c) OpenStreetMap contributors",
            "progress-logs=true",
        )

    companion object {
        private const val MAX_MAP_WRITER_THREADS = 8

        // Any failed check throws, so a returned request has passed both the parsing and the
        // constructor checks.
        fun parse(arguments: Array<String>): MapsforgeRequest {
            require(arguments.firstOrNull() == "mapsforge") {
                "Erwarteter Worker-Befehl: mapsforge"
            }
            // Arguments after the command are read as key/value pairs; an odd count leaves a
            // one-element chunk that fails the check, and a repeated key keeps its last value.
            val values = arguments.drop(1).chunked(2).associate { pair ->
                require(pair.size == 2 && pair[0].startsWith("--")) {
                    "Ungültige Worker-Argumente."
                }
                pair[0].removePrefix("--") to pair[1]
            }
            val input = Path.of(required(values, "input")).toAbsolutePath().normalize()
            val mapOutput = values.optionalPath("map-output")?.toAbsolutePath()?.normalize()
            val poiOutput = values.optionalPath("poi-output")?.toAbsolutePath()?.normalize()
            // single throws unless exactly one version has the given number, and toInt throws on
            // non-numeric text.
            val mapFormatVersion =
                MapFormatVersion.entries.single {
                    it.metadataVersion == required(values, "map-format").toInt()
                }
            val poiSchemaVersion =
                PoiSchemaVersion.entries.single {
                    it.metadataVersion == required(values, "poi-schema").toInt()
                }
            // Without --processor the type is chosen from the input's size, which is read here,
            // before the constructor's file check runs.
            val processorType = values["processor"]?.let(MapsforgeProcessorType::fromCliValue)
                ?: MapsforgeProcessorPolicy.select(Files.size(input), false)
            val bounds = GeoBounds(
                west = required(values, "west").toDouble(),
                south = required(values, "south").toDouble(),
                east = required(values, "east").toDouble(),
                north = required(values, "north").toDouble(),
            )
            // toBooleanStrict accepts only the exact strings "true" and "false"; anything else
            // throws.
            val content = ContentSelection(
                roads = required(values, "roads").toBooleanStrict(),
                pathsAndTrails = required(values, "paths").toBooleanStrict(),
                buildings = required(values, "buildings").toBooleanStrict(),
                landAndWater = required(values, "land-water").toBooleanStrict(),
                pointsOfInterest = required(values, "pois").toBooleanStrict(),
                sourceMetadata = required(values, "metadata").toBooleanStrict(),
            )
            // By default temporary files go to a ".maptools-temp" folder beside the already
            // absolute input path.
            val temporaryDirectory = values["temp-dir"]?.let { Path.of(it).toAbsolutePath().normalize() }
                ?: input.parent.resolve(".maptools-temp")
            return MapsforgeRequest(
                input = input,
                mapOutput = mapOutput,
                poiOutput = poiOutput,
                bounds = bounds,
                content = content,
                mapFormatVersion = mapFormatVersion,
                poiSchemaVersion = poiSchemaVersion,
                processorType = processorType,
                temporaryDirectory = temporaryDirectory,
            )
        }

        // A missing key throws IllegalStateException naming the expected flag.
        private fun required(values: Map<String, String>, name: String): String =
            values[name] ?: error("Worker-Argument --$name fehlt.")

        // "-" steht für eine nicht angeforderte Ausgabe.
        private fun Map<String, String>.optionalPath(name: String): Path? =
            this[name]?.takeIf { it != "-" }?.let(Path::of)
    }
}
