/*
 * Reads an existing Mapsforge POI SQLite file over JDBC in read-only mode. readMetadata checks the
 * schema version and bounds stored in the metadata table, runs ExportOutputValidator and counts
 * the poi_data rows. loadPreview calls readMetadata first, then picks a query that fits the schema
 * version, filters rows by the requested bounds and turns them into preview points and labels.
 * Each method opens and closes its own connection, so loadPreview opens the file twice. poiName
 * pulls a display name out of the key=value tags in the data column.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.MapsforgePoiMetadata
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.preview.PreviewDataset
import de.valvilor.maptools.converter.core.preview.PreviewFeatureClass
import de.valvilor.maptools.converter.core.preview.PreviewLabel
import de.valvilor.maptools.converter.core.preview.PreviewLabelClass
import de.valvilor.maptools.converter.core.preview.PreviewPoint
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

/**
 * Liest vorhandene native Mapsforge-POI-SQLite-Datenbanken für die Oberflächenvorschau.
 *
 * Da diese Dateien Latitude/Longitude bereits direkt gespeichert haben, ist dies
 * eine echte räumliche Strukturvorschau ohne erfundene Koordinaten.
 */
object MapsforgePoiSource {
    /**
     * Labels stop once this count is reached, while points keep coming up to the query limit.
     */
    private const val MAX_PREVIEW_LABELS = 8_000

    fun readMetadata(path: Path): MapsforgePoiMetadata {
        require(Files.isRegularFile(path)) { "POI-Datei nicht gefunden: $path" }
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL, and
        // throws ClassNotFoundException if the driver is missing.
        Class.forName("org.sqlite.JDBC")
        val uri = path.toAbsolutePath().toUri()
        DriverManager.getConnection("jdbc:sqlite:$uri?mode=ro").use { connection ->
            val schemaVersion = metadataValue(connection, "version")?.toIntOrNull()
                ?: error("In der Mapsforge-POI-Datei fehlt eine gültige Schemaversion.")
            // The stored version must match exactly one enum entry, so an unknown value such as 5
            // fails here.
            val schema = PoiSchemaVersion.entries.singleOrNull { it.metadataVersion == schemaVersion }
                ?: error("Mapsforge-POI-Schema v$schemaVersion wird nicht unterstützt.")
            // mapNotNull drops non-numeric parts, so "1,2,x,4" leaves three values and fails the
            // size check.
            val parts = metadataValue(connection, "bounds")
                ?.split(',')?.mapNotNull { it.toDoubleOrNull() }
                ?.takeIf { it.size == 4 }
                ?: error("In der Mapsforge-POI-Datei fehlen gültige Kartengrenzen.")
            // The four values reach GeoBounds in swapped pairs: second, first, fourth, third.
            val bounds = GeoBounds(parts[1], parts[0], parts[3], parts[2])
            // Runs after the header checks, so a missing version or missing bounds is reported
            // first.
            ExportOutputValidator.validateMapsforgePoi(path, schema)
            return MapsforgePoiMetadata(
                bounds = bounds,
                schemaVersion = schemaVersion,
                poiCount = singleLong(connection, "SELECT COUNT(*) FROM poi_data"),
                writerVersion = metadataValue(connection, "writer"),
            )
        }
    }

    fun loadPreview(path: Path, bounds: GeoBounds, limit: Int = 60_000): PreviewDataset {
        require(limit > 0) { "Das POI-Vorschaulimit muss größer als null sein." }
        val metadata = readMetadata(path)
        val uri = path.toAbsolutePath().toUri()
        DriverManager.getConnection("jdbc:sqlite:$uri?mode=ro").use { connection ->
            val sql = when (metadata.schemaVersion) {
                // V3 stores one point per POI, and BETWEEN includes both edges.
                PoiSchemaVersion.V3.metadataVersion -> """
                    SELECT i.lat, i.lon, d.data
                    FROM poi_index i
                    JOIN poi_data d ON d.id = i.id
                    WHERE i.lat BETWEEN ? AND ? AND i.lon BETWEEN ? AND ?
                    LIMIT ?
                """
                // V4 stores a box per POI and uses its centre as the point. The overlap test keeps
                // partly covered boxes, so for a box with minLat 8, maxLat 10.5 and south 10, the
                // centre 9.25 lies outside the requested bounds.
                PoiSchemaVersion.V4.metadataVersion -> """
                    SELECT (i.minLat + i.maxLat) / 2.0, (i.minLon + i.maxLon) / 2.0, d.data
                    FROM poi_index i
                    JOIN poi_data d ON d.id = i.id
                    WHERE i.maxLat >= ? AND i.minLat <= ? AND i.maxLon >= ? AND i.minLon <= ?
                    LIMIT ?
                """
                else -> error("Mapsforge-POI-Schema v${metadata.schemaVersion} wird nicht unterstützt.")
            }
            connection.prepareStatement(sql).use { statement ->
                statement.setDouble(1, bounds.south)
                statement.setDouble(2, bounds.north)
                statement.setDouble(3, bounds.west)
                statement.setDouble(4, bounds.east)
                statement.setInt(5, limit)
                statement.executeQuery().use { result ->
                    val points = ArrayList<PreviewPoint>(metadata.poiCount.coerceAtMost(limit.toLong()).toInt())
                    val labels = ArrayList<PreviewLabel>()
                    while (result.next()) {
                        val lat = result.getDouble(1)
                        val lon = result.getDouble(2)
                        // Rows with out-of-range coordinates are skipped entirely and get no
                        // label.
                        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) continue
                        points += PreviewPoint(lat, lon, PreviewFeatureClass.POI)
                        if (labels.size < MAX_PREVIEW_LABELS) {
                            // A null data column becomes an empty string, for which poiName
                            // returns null.
                            poiName(result.getString(3).orEmpty())?.let { name ->
                                labels += PreviewLabel(lat, lon, name.take(80), PreviewLabelClass.POI, 35)
                            }
                        }
                    }
                    return PreviewDataset(
                        bounds = bounds,
                        points = points,
                        polylines = emptyList(),
                        sourceNodeCount = metadata.poiCount,
                        sourceWayCount = 0L,
                        labels = labels,
                    )
                }
            }
        }
    }

    private fun poiName(data: String): String? {
        // Entries with no '=' or a leading '=' are dropped. The value is split at the first '=',
        // so it can itself contain '='. With toMap, a repeated key keeps its last value.
        val tags = data.split('\r', '\n', '\u0000', ';').mapNotNull { entry ->
            val separator = entry.indexOf('=')
            if (separator <= 0) {
                null
            } else {
                entry.substring(0, separator) to entry.substring(separator + 1)
            }
        }.toMap()
        // A present but blank name:de yields null without falling back to name or ref.
        return (tags["name:de"] ?: tags["name"] ?: tags["ref"])?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun metadataValue(connection: Connection, name: String): String? =
        connection.prepareStatement("SELECT value FROM metadata WHERE name = ?").use { statement ->
            statement.setString(1, name)
            // Only the first matching row is read, and a missing name gives null.
            statement.executeQuery().use { result -> if (result.next()) result.getString(1) else null }
        }

    private fun singleLong(connection: Connection, sql: String): Long =
        connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { result ->
                require(result.next()) { "Die POI-Datenbankabfrage lieferte kein Ergebnis." }
                result.getLong(1)
            }
        }
}
