/*
 * Crops a Mapsforge POI SQLite database in place, keeping only POIs whose position lies inside at
 * least one selection region. The ids of matching POIs are collected into a temporary table, and
 * every other row is then deleted from the category map, data and index tables. The bounds
 * metadata is rewritten, and for V4 the full-text table and category index are rebuilt. All
 * changes run in one transaction, committed only once data and index row counts agree, and the
 * file is vacuumed afterwards.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

internal object MapsforgePoiSpatialFilter {
    /**
     * Pending inserts that trigger a flush; for example, 10,000 matches are flushed at 4,096 and
     * 8,192, and the remaining 1,808 are flushed after the loop.
     */
    private const val INSERT_BATCH_SIZE = 4096

    fun filter(
        path: Path,
        schema: PoiSchemaVersion,
        areas: List<GeoSelectionRegion>,
    ): PoiFilterReport {
        // With no regions, the any() check below would match nothing and every POI would be
        // deleted.
        require(areas.isNotEmpty()) { "Mindestens ein POI-Auswahlbereich ist erforderlich." }
        // Loads the SQLite JDBC driver so that DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            val sourceCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
            // Groups the inserts, deletes and updates into one transaction that the catch block
            // can roll back.
            connection.autoCommit = false
            try {
                connection.createStatement().use { statement ->
                    statement.execute("CREATE TEMP TABLE selected_poi_ids (id INTEGER PRIMARY KEY)")
                }
                // V4 stores bounding boxes, so the box centre is used as the POI position.
                val selectSql =
                    when (schema) {
                        PoiSchemaVersion.V3 -> "SELECT id, lat, lon FROM poi_index"
                        PoiSchemaVersion.V4 ->
                            "SELECT id, (minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0 FROM poi_index"
                    }
                connection.prepareStatement("INSERT INTO selected_poi_ids (id) VALUES (?)").use { insert ->
                    connection.createStatement().use { statement ->
                        statement.executeQuery(selectSql).use { result ->
                            var batchSize = 0
                            while (result.next()) {
                                val latitude = result.getDouble(2)
                                val longitude = result.getDouble(3)
                                if (areas.any { it.contains(latitude, longitude) }) {
                                    insert.setLong(1, result.getLong(1))
                                    insert.addBatch()
                                    batchSize += 1
                                    if (batchSize >= INSERT_BATCH_SIZE) {
                                        insert.executeBatch()
                                        batchSize = 0
                                    }
                                }
                            }
                            // Flushes the last partial batch left after the loop.
                            if (batchSize > 0) {
                                insert.executeBatch()
                            }
                        }
                    }
                }
                connection.createStatement().use { statement ->
                    if (schema == PoiSchemaVersion.V4) {
                        // Dropped before the deletes and recreated at the end, so the full-text
                        // index is rebuilt from the remaining poi_data rows only.
                        statement.execute("DROP TABLE IF EXISTS poi_data_fts")
                    }
                    // Each delete removes the rows whose id is absent from selected_poi_ids. The
                    // dependent tables are cleaned before poi_index, which is the table the ids
                    // were read from.
                    statement.execute(
                        "DELETE FROM poi_category_map WHERE NOT EXISTS " +
                            "(SELECT 1 FROM selected_poi_ids s WHERE s.id = poi_category_map.id)",
                    )
                    statement.execute(
                        "DELETE FROM poi_data WHERE NOT EXISTS " +
                            "(SELECT 1 FROM selected_poi_ids s WHERE s.id = poi_data.id)",
                    )
                    statement.execute(
                        "DELETE FROM poi_index WHERE NOT EXISTS " +
                            "(SELECT 1 FROM selected_poi_ids s WHERE s.id = poi_index.id)",
                    )
                    val bounds = SelectionBoundsCodec.envelope(areas)
                    // Stored as comma-separated south,west,north,east, e.g. "47.2,5.8,55.1,15.0".
                    val boundsValue =
                        "${bounds.south},${bounds.west},${bounds.north},${bounds.east}"
                    // Only an existing 'bounds' row is changed; if there is none, no row is
                    // written.
                    connection.prepareStatement("UPDATE metadata SET value = ? WHERE name = 'bounds'").use { update ->
                        update.setString(1, boundsValue)
                        update.executeUpdate()
                    }
                    if (schema == PoiSchemaVersion.V4) {
                        statement.execute(
                            "CREATE VIRTUAL TABLE poi_data_fts USING fts5(data, content='poi_data', content_rowid='id')",
                        )
                        // The fts5 'rebuild' command fills the index from poi_data, keyed by its
                        // id column.
                        statement.execute("INSERT INTO poi_data_fts(poi_data_fts) VALUES ('rebuild')")
                        statement.execute(
                            "CREATE INDEX IF NOT EXISTS poi_category_map_idx ON poi_category_map (category)",
                        )
                    }
                }
                // Data and index must end with the same row count; otherwise require throws and
                // the catch block rolls everything back.
                val selectedCount = connection.singleLong("SELECT COUNT(*) FROM poi_data")
                require(selectedCount == connection.singleLong("SELECT COUNT(*) FROM poi_index")) {
                    "POI-Daten und räumlicher Index sind nach dem Zuschneiden unvollständig."
                }
                connection.commit()
                // VACUUM cannot run inside an open transaction, so autocommit is restored first;
                // VACUUM then reclaims the space freed by the deletes.
                connection.autoCommit = true
                connection.createStatement().use { statement -> statement.execute("VACUUM") }
                return PoiFilterReport(sourceCount = sourceCount, selectedCount = selectedCount)
            } catch (error: Exception) {
                // Discards every uncommitted change before rethrowing the original error.
                connection.rollback()
                throw error
            } finally {
                // Restores autocommit on every exit path; after a successful commit it is already
                // true.
                if (!connection.autoCommit) {
                    connection.autoCommit = true
                }
            }
        }
    }

    /**
     * Runs a query expected to return one row and reads its first column as a Long; if there is no
     * row, check throws IllegalStateException.
     */
    private fun Connection.singleLong(sql: String): Long =
        createStatement().use { statement ->
            statement.executeQuery(sql).use { result ->
                check(result.next()) { "Die POI-Datenbankabfrage lieferte kein Ergebnis." }
                result.getLong(1)
            }
        }
}
