/*
 * Loads a GeoJSON file as a reference selection overlay. read checks the path and size, parses the
 * whole text, and walks the tree recursively into one ReferenceGeometryCollector, which then
 * builds the overlay. readObject unwraps FeatureCollection and Feature wrappers, readGeometry maps
 * each geometry type onto collector points or lines, and line and coordinate validate each
 * position. Line strings become ROUTE segments and polygon outer rings become AREA segments.
 * Malformed or unsupported input stops the import with an exception rather than being skipped.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoCoordinate
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object GeoJsonSelectionImporter {
    fun read(path: Path): ReferenceSelectionOverlay {
        // Normalizing first means both the error message and the overlay's recorded source use the
        // absolute path.
        val source = path.toAbsolutePath().normalize()
        require(Files.isRegularFile(source)) { "GeoJSON-Datei nicht gefunden: $source" }
        // The size is checked before reading, so a file above 67,108,864 bytes is never loaded
        // into memory.
        require(Files.size(source) <= MAX_FILE_BYTES) {
            "Die GeoJSON-Datei ist größer als 64 MiB."
        }
        val text = Files.readString(source, StandardCharsets.UTF_8)
        val collector = ReferenceGeometryCollector()
        readObject(ReferenceJson.parse(text).asObject(), collector)
        return collector.toOverlay(source, ReferenceFileFormat.GEOJSON)
    }

    /**
     * Anything that is neither a FeatureCollection nor a Feature is treated as a bare geometry, so
     * a file whose root is a Polygon is accepted as well.
     */
    private fun readObject(value: ReferenceJson.ObjectValue, collector: ReferenceGeometryCollector) {
        when (value.string("type")) {
            "FeatureCollection" -> value.array("features").values.forEach { readObject(it.asObject(), collector) }
            "Feature" -> (value.values["geometry"]?.takeUnless {
                it is ReferenceJson.NullValue
            })?.let { readGeometry(it.asObject(), collector) }
            else -> readGeometry(value, collector)
        }
    }

    private fun readGeometry(value: ReferenceJson.ObjectValue, collector: ReferenceGeometryCollector) {
        when (val type = value.string("type")) {
            "Point" -> collector.addPoint(coordinate(value.array("coordinates")))
            "MultiPoint" -> value.array("coordinates").values.forEach {
                collector.addPoint(coordinate(it.asArray()))
            }
            "LineString" -> collector.addLine(line(value.array("coordinates")), ReferenceSegmentKind.ROUTE)
            "MultiLineString" -> value.array("coordinates").values.forEach {
                collector.addLine(line(it.asArray()), ReferenceSegmentKind.ROUTE)
            }
            "Polygon" -> polygon(value.array("coordinates"), collector)
            "MultiPolygon" -> value.array("coordinates").values.forEach { polygon(it.asArray(), collector) }
            "GeometryCollection" -> value.array("geometries").values.forEach {
                readGeometry(it.asObject(), collector)
            }
            else -> throw IllegalStateException("Nicht unterstützte GeoJSON-Geometrie: $type")
        }
    }

    /**
     * Exactly one ring is required, so a polygon with holes is rejected, and so is one with an
     * empty ring list; the single outer ring goes to the collector as an AREA line.
     */
    private fun polygon(rings: ReferenceJson.ArrayValue, collector: ReferenceGeometryCollector) {
        require(rings.values.size == 1) {
            "GeoJSON-Polygone mit Innenringen können noch nicht als positive Auswahl dargestellt werden."
        }
        collector.addLine(line(rings.values.single().asArray()), ReferenceSegmentKind.AREA)
    }

    private fun line(value: ReferenceJson.ArrayValue): List<GeoCoordinate> {
        // The two-point minimum applies to routes and polygon rings alike, so a ring is not
        // checked here for closure or for four positions.
        return value.values.map { coordinate(it.asArray()) }.also {
            require(it.size >= 2) { "Eine GeoJSON-Linie enthält weniger als zwei Punkte." }
        }
    }

    private fun coordinate(value: ReferenceJson.ArrayValue): GeoCoordinate {
        // Only values[0] and values[1] are passed on, in GeoJSON order (longitude, latitude). For
        // [13.4, 52.5, 34.0], the coordinate is built from 13.4 and 52.5, and the third value is
        // ignored.
        require(value.values.size >= 2) { "Eine GeoJSON-Koordinate benötigt Länge und Breite." }
        return checkedCoordinate(value.values[0].asNumber(), value.values[1].asNumber(), "GeoJSON")
    }

    private const val MAX_FILE_BYTES: Long = 64L * 1024L * 1024L
}
