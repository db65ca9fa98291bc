/*
 * Reads a KML file, or the single KML document inside a KMZ archive, into a
 * ReferenceSelectionOverlay. For a KMZ, the archive size, entry count, number of .kml entries,
 * declared entry size and compression ratio are all checked before the entry is streamed. A plain
 * KML file is only size-checked. readKml walks the XML with a StAX reader, tracking point,
 * line/ring and inner-boundary context, and passes each parsed coordinates block to one collector.
 * That collector lives for a single read call and is turned into the overlay once parsing is done.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoCoordinate

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

import javax.xml.XMLConstants
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/** Reads reference selections from local KML files or from KMZ archives containing exactly one KML document. */
object KmlSelectionImporter {
    private const val MAX_KML_BYTES = 64L * 1024L * 1024L
    private const val MAX_KMZ_BYTES = 128L * 1024L * 1024L
    private const val MAX_KMZ_ENTRIES = 10_000
    /**
     * A 64 MiB entry must have a compressed size of at least 335,545 bytes (67,108,864 / 200 ≈
     * 335,544.3) to pass this limit.
     */
    private const val MAX_COMPRESSION_RATIO = 200.0

    fun read(path: Path): ReferenceSelectionOverlay {
        val source = path.toAbsolutePath().normalize()
        require(Files.isRegularFile(source)) { "KML/KMZ-Datei nicht gefunden: $source" }
        val collector = ReferenceGeometryCollector()

        if (source.fileName.toString().endsWith(".kmz", ignoreCase = true)) {
            require(Files.size(source) <= MAX_KMZ_BYTES) { "Die KMZ-Datei ist größer als 128 MiB." }
            // The count check runs lazily while toList pulls entries, so it fails at index 10,000.
            // Directories and non-KML entries are counted too, because the check runs before
            // filtering.
            ZipFile(source.toFile()).use { zip ->
                val kmlEntries = zip.entries().asSequence()
                    .mapIndexed { index, entry ->
                        require(index < MAX_KMZ_ENTRIES) { "Die KMZ-Datei enthält mehr als 10.000 Einträge." }
                        entry
                    }
                    .filter { !it.isDirectory && it.name.endsWith(".kml", ignoreCase = true) }
                    .toList()
                require(kmlEntries.size == 1) { "Eine KMZ-Datei muss genau eine KML-Hauptdatei enthalten." }
                val entry = kmlEntries.single()
                // ZipEntry reports -1 for an unknown size, so an entry whose size is not known
                // fails this range check.
                require(
                    entry.size in 1..MAX_KML_BYTES &&
                        entry.compressedSize >= 0,
                ) { "Die KML-Hauptdatei im KMZ besitzt eine ungültige Größe." }
                // A zero compressed size yields infinity, which the ratio check below always
                // rejects.
                val ratio = if (entry.compressedSize == 0L) {
                    Double.POSITIVE_INFINITY
                } else {
                    entry.size.toDouble() / entry.compressedSize.toDouble()
                }
                require(ratio <= MAX_COMPRESSION_RATIO) { "Die KMZ-Datei besitzt ein verdächtiges Kompressionsverhältnis." }
                zip.getInputStream(entry).use { input -> readKml(input, collector) }
            }
        } else {
            require(Files.size(source) <= MAX_KML_BYTES) { "Die KML-Datei ist größer als 64 MiB." }
            Files.newInputStream(source).use { input -> readKml(input, collector) }
        }

        // The format is chosen by the same extension test that picked the branch above.
        return collector.toOverlay(
            path = source,
            format = if (source.fileName.toString().endsWith(".kmz", ignoreCase = true)) {
                ReferenceFileFormat.KMZ
            } else {
                ReferenceFileFormat.KML
            },
        )
    }

    private fun readKml(input: InputStream, collector: ReferenceGeometryCollector) {
        val factory = XMLInputFactory.newFactory()
        // DTDs, external entities, external DTD/schema access and entity replacement are all
        // switched off before any input is parsed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false)

        val reader = factory.createXMLStreamReader(input)
        var rootSeen = false
        // A point context takes precedence over this kind, so coordinates inside a Point go to
        // addPoint even within a LineString.
        var geometry: ReferenceSegmentKind? = null
        var pointGeometry = false
        var innerBoundaryDepth = 0
        try {
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> when (reader.localName.lowercase()) {
                        "kml" -> rootSeen = true
                        "point" -> pointGeometry = true
                        "linestring" -> geometry = ReferenceSegmentKind.ROUTE
                        "linearring" -> geometry = ReferenceSegmentKind.AREA
                        "innerboundaryis" -> innerBoundaryDepth += 1
                        "coordinates" -> {
                            // Any coordinates nested at any depth inside innerBoundaryIs abort the
                            // whole import.
                            require(innerBoundaryDepth == 0) {
                                "KML-Polygone mit Innenringen können noch nicht als positive Auswahl dargestellt werden."
                            }
                            // elementText reads up to the matching end tag, so the coordinates end
                            // tag never reaches the END_ELEMENT branch.
                            val coordinates = parseCoordinates(reader.elementText)
                            if (pointGeometry) {
                                require(coordinates.size == 1) { "Ein KML-Punkt enthält mehrere Koordinaten." }
                                collector.addPoint(coordinates.single())
                            } else {
                                collector.addLine(
                                    points = coordinates,
                                    kind = requireNotNull(geometry) { "KML-Koordinaten stehen außerhalb einer Geometrie." },
                                )
                            }
                        }
                    }
                    // localName drops namespace prefixes and is lowercased, so tag matching
                    // ignores both prefix and case.
                    XMLStreamConstants.END_ELEMENT -> when (reader.localName.lowercase()) {
                        "point" -> pointGeometry = false
                        "linestring", "linearring" -> geometry = null
                        "innerboundaryis" -> innerBoundaryDepth -= 1
                    }
                }
            }
        } finally {
            // Closing the StAX reader does not close the input stream; the use blocks in read do
            // that.
            reader.close()
        }

        // The root check happens only after the whole document has been parsed, so geometries are
        // handed to the collector before a missing root is detected.
        require(rootSeen) { "Die Datei besitzt kein KML-Wurzelelement." }
    }

    /**
     * For example, "13.4,52.5,0  13.5,52.6" yields two coordinates, longitude first. The third
     * value is ignored, and the blank runs between tuples are collapsed by the split.
     */
    private fun parseCoordinates(text: String): List<GeoCoordinate> =
        text.trim().split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .map { tuple ->
                val values = tuple.split(',')
                require(values.size >= 2) { "Eine KML-Koordinate ist unvollständig." }
                // Only the first two values are parsed; any further fields in a tuple are ignored.
                val longitude = values[0].toDoubleOrNull() ?: error("Ungültige KML-Länge.")
                val latitude = values[1].toDoubleOrNull() ?: error("Ungültige KML-Breite.")
                checkedCoordinate(longitude, latitude, "KML")
            }
            .also { require(it.isNotEmpty()) { "Eine KML-Geometrie enthält keine Koordinaten." } }
}
