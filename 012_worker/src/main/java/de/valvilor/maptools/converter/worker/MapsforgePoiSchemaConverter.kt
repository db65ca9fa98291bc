/*
 * Rewrites a Mapsforge POI SQLite file in place between schema v3 and v4. convert picks the
 * direction, and each direction then follows the same steps: count the poi_index rows, rebuild the
 * tables inside one transaction, check that the count did not change, then commit or roll back.
 * VACUUM runs afterwards, outside the transaction. singleLong reads the single-number results
 * these steps need.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

internal object MapsforgePoiSchemaConverter {
    fun convert(
        path: Path,
        source: PoiSchemaVersion,
        target: PoiSchemaVersion,
    ) {
        // If the versions match, the file is not opened at all.
        if (source == target) {
            return
        }

        // Matches on the Pair's equality, and any other pair throws IllegalStateException.
        when (source to target) {
            PoiSchemaVersion.V3 to PoiSchemaVersion.V4 -> convertV3ToV4(path)
            PoiSchemaVersion.V4 to PoiSchemaVersion.V3 -> convertV4ToV3(path)
            else -> error(
                "POI-Konvertierung von v${source.metadataVersion} nach " +
                    "v${target.metadataVersion} wird nicht unterstützt.",
            )
        }
    }

    fun convertV3ToV4(path: Path) {
        // Loads the SQLite JDBC driver so that DriverManager can resolve the "jdbc:sqlite:" URL.
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            val indexedPoiCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
            // Turning autocommit off makes every change below commit or roll back together.
            connection.autoCommit = false
            try {
                connection.createStatement().use { statement ->
                    // Point positions become degenerate boxes in an R*-tree index.
                    statement.execute(
                        "CREATE TEMP TABLE poi_positions (" +
                            "id INTEGER PRIMARY KEY, " +
                            "lat REAL, " +
                            "lon REAL)",
                    )
                    // The rows are copied out first because poi_index is dropped and recreated
                    // under the same name. A TEMP table lasts only as long as this connection.
                    statement.execute("INSERT INTO poi_positions SELECT id, lat, lon FROM poi_index")
                    statement.execute("DROP TABLE poi_index")
                    statement.execute(
                        "CREATE VIRTUAL TABLE poi_index USING rtree(" +
                            "id, minLat, maxLat, minLon, maxLon)",
                    )
                    // Each point becomes a box with min equal to max; for example lat 52.5, lon
                    // 13.4 becomes (52.5, 52.5, 13.4, 13.4).
                    statement.execute(
                        "INSERT INTO poi_index (id, minLat, maxLat, minLon, maxLon) " +
                            "SELECT id, lat, lat, lon, lon FROM poi_positions",
                    )
                    statement.execute("DROP TABLE IF EXISTS poi_data_fts")
                    // An external-content FTS5 table over poi_data.data, keyed by id. The
                    // 'rebuild' command fills it from poi_data.
                    statement.execute(
                        "CREATE VIRTUAL TABLE poi_data_fts USING " +
                            "fts5(data, content='poi_data', content_rowid='id')",
                    )
                    statement.execute("INSERT INTO poi_data_fts(poi_data_fts) VALUES ('rebuild')")
                    statement.execute(
                        "CREATE INDEX IF NOT EXISTS poi_category_map_idx " +
                            "ON poi_category_map (category)",
                    )
                    // UPDATE changes only rows that already exist, so a missing version or writer
                    // row stays missing.
                    statement.execute("UPDATE metadata SET value = '4' WHERE name = 'version'")
                    statement.execute("UPDATE metadata SET value = 'MapTools Converter (Mapsforge POI v4)' WHERE name = 'writer'")
                }
                val convertedPoiCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
                require(convertedPoiCount == indexedPoiCount) {
                    "Beim POI-v4-Kompatibilitätsexport gingen Indexeinträge verloren " +
                        "($indexedPoiCount/$convertedPoiCount)."
                }
                connection.commit()
            } catch (exception: Exception) {
                // Undoes the partial changes, then rethrows the original error to the caller.
                connection.rollback()
                throw exception
            } finally {
                // Autocommit is restored in every case, so the VACUUM below does not run inside an
                // open transaction, which SQLite refuses.
                connection.autoCommit = true
            }

            // Frees the pages left behind by the dropped tables.
            connection.createStatement().use { statement ->
                statement.execute("VACUUM")
            }
        }
    }

    fun convertV4ToV3(path: Path) {
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            val indexedPoiCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
            connection.autoCommit = false
            try {
                connection.createStatement().use { statement ->
                    // Bounding boxes collapse to their centre point in a plain table.
                    statement.execute(
                        "CREATE TABLE poi_index_v3 (" +
                            "id INTEGER PRIMARY KEY, " +
                            "lat REAL NOT NULL, " +
                            "lon REAL NOT NULL)",
                    )
                    // Each box becomes its midpoint; for example minLat 52.0 and maxLat 53.0 give
                    // lat 52.5. A box made from a point gives back that exact point.
                    statement.execute(
                        "INSERT INTO poi_index_v3 (id, lat, lon) " +
                            "SELECT id, (minLat + maxLat) / 2.0, (minLon + maxLon) / 2.0 " +
                            "FROM poi_index",
                    )
                    statement.execute("DROP TABLE poi_index")
                    // The new table takes over the old name only after the old table is dropped.
                    statement.execute("ALTER TABLE poi_index_v3 RENAME TO poi_index")
                    statement.execute("CREATE INDEX poi_index_idx_lat ON poi_index (lat)")
                    statement.execute("CREATE INDEX poi_index_idx_lon ON poi_index (lon)")
                    // Removes the full-text table and the category index so that these structures
                    // do not remain after the file is marked as v3.
                    statement.execute("DROP TABLE IF EXISTS poi_data_fts")
                    statement.execute("DROP INDEX IF EXISTS poi_category_map_idx")
                    statement.execute("UPDATE metadata SET value = '3' WHERE name = 'version'")
                    statement.execute("UPDATE metadata SET value = 'MapTools Converter (Mapsforge POI v3)' WHERE name = 'writer'")
                }
                val convertedPoiCount = connection.singleLong("SELECT COUNT(*) FROM poi_index")
                require(convertedPoiCount == indexedPoiCount) {
                    "Beim POI-v3-Kompatibilitätsexport gingen Indexeinträge verloren " +
                        "($indexedPoiCount/$convertedPoiCount)."
                }
                connection.commit()
            } catch (exception: Exception) {
                connection.rollback()
                throw exception
            } finally {
                connection.autoCommit = true
            }

            connection.createStatement().use { statement ->
                statement.execute("VACUUM")
            }
        }
    }
}

/**
 * Returns the first column of the first row. An empty result throws IllegalStateException. Here it
 * is only used for COUNT(*), which always returns one row.
 */
internal fun Connection.singleLong(sql: String): Long =
    createStatement().use { statement ->
        statement.executeQuery(sql).use { result ->
            check(result.next()) { "Die POI-Datenbankabfrage lieferte kein Ergebnis." }
            result.getLong(1)
        }
    }
