/*
 * Decodes one GeoPackage geometry blob: the GP header with its flags, SRS id and optional
 * envelope, then the WKB body. Each position is reprojected through the given MathTransform and
 * emitted into the shared ReferenceGeometryCollector. All private methods consume the same
 * ByteBuffer in sequence, and its position and byte order carry over between steps, so read works
 * only once per instance. Points become collector points, line strings become ROUTE lines and
 * single-ring polygons become AREA lines, while multi-geometries and collections recurse.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoCoordinate
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.sis.geometry.DirectPosition2D
import org.opengis.referencing.operation.MathTransform

internal class GeoPackageGeometryReader(
    bytes: ByteArray,
    private val expectedSrsId: Int,
    private val transform: MathTransform,
    private val collector: ReferenceGeometryCollector
) {
    private val buffer = ByteBuffer.wrap(bytes)

    fun read() {
        // The 8 bytes checked up front cover the magic (2), version (1), flags (1) and the 4-byte
        // SRS id, so the following reads cannot underflow.
        require(buffer.remaining() >= 8 && buffer.get() == 'G'.code.toByte() && buffer.get() == 'P'.code.toByte()) {
            "Eine Geometrie besitzt keinen GeoPackage-Header."
        }
        require(buffer.get() == 0.toByte()) { "Nicht unterstützte GeoPackage-Geometrieversion." }
        val flags = buffer.get().toInt() and 0xFF
        require(flags and 0b1100_0000 == 0) { "Ungültige reservierte GeoPackage-Flags." }
        // Bit 0 sets the byte order for the SRS id and the envelope; readWkb sets the order again
        // for the WKB body.
        buffer.order(if (flags and 1 == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        require(buffer.int == expectedSrsId) { "Die Geometrie verwendet ein anderes Koordinatensystem als ihre Ebene." }
        // Bits 1–3 give the envelope kind. For example, flags 0b0000_0011 means little-endian with
        // kind 1, so four doubles (32 bytes) follow the SRS id.
        val envelopeDoubles = when ((flags ushr 1) and 0b111) {
            0 -> 0
            1 -> 4
            2, 3 -> 6
            4 -> 8
            else -> error("Ungültiger GeoPackage-Envelope-Typ.")
        }
        require(buffer.remaining() >= envelopeDoubles * Double.SIZE_BYTES) {
            "Abgeschnittener GeoPackage-Envelope."
        }
        repeat(envelopeDoubles) {
            // Envelope values are read only for validation and are then discarded; NaN is allowed
            // only when the empty-geometry bit 4 is set.
            require(buffer.double.let { it.isFinite() || (it.isNaN() && flags and 0b10000 != 0) }) { "Ungültiger GeoPackage-Envelope." }
        }
        // An empty geometry adds nothing to the collector and skips the trailing-data check.
        if (flags and 0b10000 != 0) return // Leere GeoPackage-Geometrie.
        readWkb()
        require(!buffer.hasRemaining()) { "Unerwartete Daten hinter der GeoPackage-Geometrie." }
    }

    private fun readWkb() {
        require(buffer.remaining() >= 5) { "Abgeschnittene WKB-Geometrie." }
        buffer.order(
            when (buffer.get().toInt()) {
                0 -> ByteOrder.BIG_ENDIAN
                1 -> ByteOrder.LITTLE_ENDIAN
                else -> error("Ungültige WKB-Byte-Reihenfolge.")
            }
        )
        val rawType = buffer.int
        // A negative int means the high bit is set, which EWKB uses for its extended flags, so
        // such types are refused.
        require(rawType in 0..Int.MAX_VALUE) { "EWKB-Geometrietypen werden nicht unterstützt." }
        // The thousands digit encodes dimensionality. For example, 1002 is a LineString with Z,
        // read as 3 doubles per position, and 3003 is a Polygon with ZM, read as 4 doubles.
        val dimensions = when (rawType / 1000) {
            0 -> 2
            1, 2 -> 3
            3 -> 4
            else -> error("Nicht unterstützte WKB-Dimensionalität.")
        }
        when (rawType % 1000) {
            1 -> collector.addPoint(readCoordinate(dimensions))
            2 -> collector.addLine(readCoordinates(dimensions), ReferenceSegmentKind.ROUTE)
            3 -> readPolygon(dimensions)
            // Types 4 to 7 store a count followed by complete WKB geometries, each with its own
            // byte-order byte, so recursion handles nesting of any depth.
            4, 5, 6, 7 -> repeat(readCount("Teil-Geometrien")) { readWkb() }
            else -> error("Nicht unterstützter GeoPackage-Geometrietyp: ${rawType % 1000}")
        }
    }

    private fun readPolygon(dimensions: Int) {
        val rings = readCount("Polygonringe")
        // Only the exterior ring is accepted; zero rings, or any interior ring, fail.
        require(rings == 1) {
            "GeoPackage-Polygone mit Innenringen können noch nicht als positive Auswahl dargestellt werden."
        }
        collector.addLine(readCoordinates(dimensions), ReferenceSegmentKind.AREA)
    }

    private fun readCoordinates(dimensions: Int): List<GeoCoordinate> {
        val count = readCount("Koordinaten")
        // Unlike readCount's lower bound of 0, at least one coordinate is required here; the cap
        // of 100,000 also bounds the List allocation.
        require(count in 1..100_000) { "Ungültige Anzahl von WKB-Koordinaten." }
        return List(count) { readCoordinate(dimensions) }
    }

    private fun readCoordinate(dimensions: Int): GeoCoordinate {
        require(buffer.remaining() >= dimensions * Double.SIZE_BYTES) { "Abgeschnittene WKB-Koordinate." }
        val x = buffer.double
        val y = buffer.double
        // Z and M ordinates are read to keep the buffer aligned, then discarded.
        repeat(dimensions - 2) { buffer.double }
        require(x.isFinite() && y.isFinite()) { "WKB-Koordinaten müssen endlich sein." }
        // Passing null makes the transform return a new position; its first two ordinates then go
        // through checkedCoordinate.
        val transformed = transform.transform(DirectPosition2D(x, y), null)
        return checkedCoordinate(transformed.getOrdinate(0), transformed.getOrdinate(1), "GeoPackage")
    }

    private fun readCount(label: String): Int {
        require(buffer.remaining() >= Int.SIZE_BYTES) { "Abgeschnittene WKB-$label." }
        val count = buffer.int
        // Counts are bounded before use, so a corrupt length cannot drive a huge repeat or
        // allocation.
        require(count in 0..100_000) { "Ungültige Anzahl von WKB-$label." }
        return count
    }
}
