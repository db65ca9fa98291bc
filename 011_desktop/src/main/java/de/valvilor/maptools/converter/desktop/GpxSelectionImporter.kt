/*
 * Turns a GPX file into a ReferenceSelectionOverlay by streaming its XML once with a StAX reader.
 * Each wpt, trkpt and rtept start tag adds its coordinate to allPoints and either to waypoints or
 * to the open track or route buffer. A trkseg or rte start tag opens a buffer, and its end tag
 * keeps that buffer as a segment. After the stream ends, the collected points are checked and
 * their minimum and maximum longitude and latitude become the overlay bounds.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.internal.StabilityInferred
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoCoordinate
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.XMLConstants
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader
import kotlin.io.path.inputStream
import kotlin.math.absoluteValue

@StabilityInferred(parameters = 1)
object GpxSelectionImporter {
    /**
     * 16 MiB is 16,777,216 bytes, compared with the file size on disk before any parsing starts.
     */
    const val MAX_FILE_BYTES = 16L * 1_024L * 1_024L
    /**
     * Caps waypoints, track points and route points together; the check runs after every append,
     * so reading stops at the 100,001st point.
     */
    const val MAX_POINTS = 100_000

    fun read(path: Path): ReferenceSelectionOverlay {
        // The overlay keeps this absolute, normalized path, not the path as passed in.
        val source = path.toAbsolutePath().normalize()
        require(Files.isRegularFile(source)) { "GPX-Datei nicht gefunden: $source" }
        require(Files.size(source) <= MAX_FILE_BYTES) { "Die GPX-Datei ist größer als 16 MiB." }

        // No DTDs, external entities or entity expansion.
        val factory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
            setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
            setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false)
        }
        val segments = mutableListOf<ReferenceSegment>()
        val waypoints = mutableListOf<GeoCoordinate>()
        val allPoints = mutableListOf<GeoCoordinate>()
        // Null means no segment is open, so a trkpt outside any trkseg is skipped by the ?.let
        // below and is not counted.
        var activeTrack: MutableList<GeoCoordinate>? = null
        var activeRoute: MutableList<GeoCoordinate>? = null
        var sawGpxRoot = false

        source.inputStream().use { input ->
            val reader = factory.createXMLStreamReader(input)
            try {
                while (reader.hasNext()) {
                    when (reader.next()) {
                        // Names are lowercased local names, so prefixes and namespaces are ignored
                        // and "TrkPt" matches like "trkpt".
                        XMLStreamConstants.START_ELEMENT -> when (reader.localName.lowercase()) {
                            "gpx" -> sawGpxRoot = true
                            "wpt" -> {
                                val point = readPoint(reader)
                                waypoints += point
                                allPoints += point
                                require(allPoints.size <= MAX_POINTS) { "Die GPX-Datei enthält mehr als 100.000 Punkte." }
                            }
                            "trkseg" -> {
                                // A second trkseg start before the first one closes fails the
                                // whole import instead of merging the point lists.
                                require(activeTrack == null) { "Verschachtelte GPX-Tracksegmente sind ungültig." }
                                activeTrack = mutableListOf()
                            }
                            "trkpt" -> activeTrack?.let { current ->
                                val point = readPoint(reader)
                                current += point
                                allPoints += point
                                require(allPoints.size <= MAX_POINTS) { "Die GPX-Datei enthält mehr als 100.000 Punkte." }
                            }
                            "rte" -> {
                                require(activeRoute == null) { "Verschachtelte GPX-Routen sind ungültig." }
                                activeRoute = mutableListOf()
                            }
                            "rtept" -> activeRoute?.let { current ->
                                val point = readPoint(reader)
                                current += point
                                allPoints += point
                                require(allPoints.size <= MAX_POINTS) { "Die GPX-Datei enthält mehr als 100.000 Punkte." }
                            }
                        }
                        XMLStreamConstants.END_ELEMENT -> when (reader.localName.lowercase()) {
                            "trkseg" -> {
                                // Segments with fewer than two points are dropped, but their
                                // points stay in allPoints and still widen the bounds.
                                activeTrack?.takeIf { it.size >= 2 }?.let {
                                    segments += ReferenceSegment(it.toList(), ReferenceSegmentKind.TRACK)
                                }
                                activeTrack = null
                            }
                            "rte" -> {
                                activeRoute?.takeIf { it.size >= 2 }?.let {
                                    segments += ReferenceSegment(it.toList(), ReferenceSegmentKind.ROUTE)
                                }
                                activeRoute = null
                            }
                        }
                    }
                }
            } finally {
                // Closes the stream reader even when a require fails mid-parse; use then closes
                // the underlying file stream.
                reader.close()
            }
        }

        // Checked only after the whole stream, so a file without a gpx element is still read to
        // the end first.
        require(sawGpxRoot) { "Die Datei besitzt kein GPX-Wurzelelement." }
        require(allPoints.isNotEmpty()) { "Die GPX-Datei enthält keine Track-, Routen- oder Wegpunkte." }
        val west = allPoints.minOf { it.longitude }
        val east = allPoints.maxOf { it.longitude }
        val south = allPoints.minOf { it.latitude }
        val north = allPoints.maxOf { it.latitude }
        // A single waypoint gives east == west and fails here, and so do points that all share one
        // latitude.
        require(east > west && north > south) {
            "Die GPX-Punkte spannen keine verwendbare Fläche auf."
        }
        // Bounds are plain min/max, so points at longitude 179 and -179 give 358 degrees and are
        // rejected, even though they are 2 degrees apart across the antimeridian.
        require(east - west <= 180.0) {
            "GPX-Geometrien über den 180. Längengrad werden nicht unterstützt."
        }

        return ReferenceSelectionOverlay(
            file = source,
            format = ReferenceFileFormat.GPX,
            segments = segments,
            waypoints = waypoints,
            points = allPoints,
            bounds = GeoBounds(west, south, east, north),
        )
    }

    private fun readPoint(reader: XMLStreamReader) = GeoCoordinate(
        latitude = readCoordinate(reader, "lat"),
        longitude = readCoordinate(reader, "lon"),
    )

    /**
     * Takes the first attribute whose local name matches, ignoring case, and fails if none
     * matches.
     */
    private fun readCoordinate(reader: XMLStreamReader, name: String): Double {
        val rawValue = (0 until reader.attributeCount).firstNotNullOfOrNull { index ->
            reader.getAttributeValue(index).takeIf { reader.getAttributeLocalName(index).equals(name, ignoreCase = true) }
        } ?: error("Ein GPX-Punkt besitzt kein $name-Attribut.")
        return rawValue.toDoubleOrNull()?.takeIf { it.absoluteValue <= Double.MAX_VALUE }
            ?: error("Ein GPX-Punkt besitzt ein ungültiges $name-Attribut.")
    }
}
