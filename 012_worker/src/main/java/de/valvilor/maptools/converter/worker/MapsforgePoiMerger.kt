/*
 * Merges several POI SQLite databases into one. The first input is copied to the output, and each
 * further input is attached in turn as the schema named source. For each attached input,
 * mapCategories builds a map from source category ids to output category ids, and appendPois uses
 * that map to copy non-duplicate POIs under fresh ids. The metadata bounds are widened in the same
 * step, and all of this runs in one transaction that is rolled back on failure. Afterwards the
 * bounds row is written, the V4 full-text table is rebuilt, the file is vacuumed, and the data and
 * index row counts are compared before the report is returned.
 */
package de.valvilor.maptools.converter.worker

import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

/**
 * Führt POI-Dateien desselben Schemas zu einer Datei zusammen. Die erste Quelle bildet die Basis;
 * jede weitere wird mit neuen Kennungen angehängt, ihre Kategorien werden über Name und Elternkategorie
 * zugeordnet. Ein POI mit gleicher Position und gleichen Daten wie ein vorhandener zählt als Duplikat.
 */
internal object MapsforgePoiMerger {
    fun merge(inputs: List<Path>, output: Path, schema: PoiSchemaVersion): PoiMergeReport {
        require(inputs.isNotEmpty()) { "Mindestens eine POI-Eingabedatei ist erforderlich." }
        // Files.copy without options throws if the output already exists. The first input
        // therefore becomes the base, with its ids and categories unchanged.
        Files.copy(inputs.first(), output)
        // Loads the SQLite JDBC driver class so that DriverManager can resolve the jdbc:sqlite
        // URL.
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${output.toAbsolutePath()}").use { connection ->
            var sourceCount = connection.singleLong("SELECT COUNT(*) FROM poi_data")
            var duplicateCount = 0L
            // This is an empty list when the base has no four-number bounds, so the first valid
            // source bounds are copied in as they are.
            val bounds = connection.bounds().orEmpty().toMutableList()
            inputs.drop(1).forEach { input ->
                connection.prepareStatement("ATTACH DATABASE ? AS source").use {
                    it.setString(1, input.toAbsolutePath().toString())
                    it.execute()
                }
                try {
                    // Auto-commit is turned off only after ATTACH, and the finally block turns it
                    // back on before DETACH, because SQLite refuses to attach or detach inside an
                    // open transaction.
                    connection.autoCommit = false
                    sourceCount += connection.singleLong("SELECT COUNT(*) FROM source.poi_data")
                    // Categories are mapped first because appendPois needs the source-to-output id
                    // map to link each copied POI.
                    val categories = connection.mapCategories()
                    duplicateCount += connection.appendPois(schema, categories)
                    // Example: base 0,0,10,10 and source -5,2,8,12 give -5,0,10,12.
                    connection.bounds("source")?.let { other ->
                        if (bounds.isEmpty()) bounds += other
                        // South and west take the minimum, north and east the maximum.
                        other.forEachIndexed { index, value ->
                            bounds[index] = if (index < 2) minOf(bounds[index], value) else maxOf(bounds[index], value)
                        }
                    }
                    connection.commit()
                } catch (exception: Exception) {
                    // Undoes this source's added categories and POIs so that the output never
                    // holds a partly merged input. The exception still propagates after finally
                    // detaches the source.
                    connection.rollback()
                    throw exception
                } finally {
                    connection.autoCommit = true
                    connection.createStatement().use { it.execute("DETACH DATABASE source") }
                }
            }
            // The bounds row is written only with four values. The UPDATE changes nothing if
            // metadata has no bounds row.
            if (bounds.size == 4) {
                connection.prepareStatement("UPDATE metadata SET value = ? WHERE name = 'bounds'").use { update ->
                    update.setString(1, bounds.joinToString(","))
                    update.executeUpdate()
                }
            }
            connection.createStatement().use { statement ->
                if (schema == PoiSchemaVersion.V4) {
                    // The FTS rebuild command makes the full-text table re-read its content, so it
                    // covers the rows appended above.
                    statement.execute("INSERT INTO poi_data_fts(poi_data_fts) VALUES ('rebuild')")
                }
            }
            // Runs after auto-commit is restored, since SQLite cannot VACUUM inside a transaction.
            connection.createStatement().use { statement -> statement.execute("VACUUM") }
            val outputCount = connection.singleLong("SELECT COUNT(*) FROM poi_data")
            // Every poi_data row is expected to have a matching poi_index row. A count mismatch
            // throws IllegalArgumentException instead of returning a report.
            require(outputCount == connection.singleLong("SELECT COUNT(*) FROM poi_index")) {
                "POI-Daten und räumlicher Index sind nach dem Zusammenführen unvollständig."
            }
            return PoiMergeReport(sourceCount = sourceCount, outputCount = outputCount, duplicateCount = duplicateCount)
        }
    }

    /** Maps each category id of the attached source to an id in the output, adding missing ones. */
    private fun Connection.mapCategories(): Map<Long, Long> {
        // Reads all source categories into id -> (name, parent), with a null parent for root
        // categories.
        val sourceCategories = createStatement().use { statement ->
            statement.executeQuery("SELECT id, name, parent FROM source.poi_categories").use { result ->
                buildMap {
                    while (result.next()) {
                        // getObject keeps a SQL NULL parent as null; getLong would return 0
                        // instead.
                        put(result.getLong(1), result.getString(2) to result.getObject(3)?.let { (it as Number).toLong() })
                    }
                }
            }
        }
        val mapped = mutableMapOf<Long, Long>()
        // Memoized recursion that resolves parents before children, so each lookup compares
        // against the parent's output id.
        fun resolve(id: Long): Long = mapped.getOrPut(id) {
            val (name, parent) = sourceCategories.getValue(id)
            // A parent id that is absent from source.poi_categories is treated as no parent.
            val targetParent = parent?.takeIf(sourceCategories::containsKey)?.let(::resolve)
            // Uses "parent IS ?" rather than "=" so that a null parent matches root categories
            // with the same name.
            val existing = prepareStatement(
                "SELECT id FROM poi_categories WHERE name = ? AND parent IS ?",
            ).use { query ->
                query.setString(1, name)
                query.setObject(2, targetParent)
                query.executeQuery().use { if (it.next()) it.getLong(1) else null }
            }
            // A new category gets MAX(id)+1, or 0 when the table is empty. Example: max 41 gives
            // 42.
            existing ?: (singleLong("SELECT COALESCE(MAX(id), -1) + 1 FROM poi_categories")).also { id ->
                prepareStatement("INSERT INTO poi_categories (id, name, parent) VALUES (?, ?, ?)").use { insert ->
                    insert.setLong(1, id)
                    insert.setString(2, name)
                    insert.setObject(3, targetParent)
                    insert.executeUpdate()
                }
            }
        }
        // Resolves every source category, including unused ones, so each one exists in the output
        // and appears in the returned map.
        sourceCategories.keys.forEach(::resolve)
        return mapped
    }

    /** Appends the attached source's POIs under new ids and returns the number of duplicates skipped. */
    private fun Connection.appendPois(schema: PoiSchemaVersion, categories: Map<Long, Long>): Long {
        // V3 stores a point and V4 a rectangle. The same column order is used by the select, the
        // duplicate query and the index insert.
        val positionColumns = when (schema) {
            PoiSchemaVersion.V3 -> listOf("lat", "lon")
            PoiSchemaVersion.V4 -> listOf("minLat", "maxLat", "minLon", "maxLon")
        }
        val columns = positionColumns.joinToString(", ") { "i.$it" }
        // Checks the main database, which already holds rows inserted earlier in this loop, so
        // repeats within one source are skipped too. "d.data IS ?" also matches null data.
        val duplicateQuery = prepareStatement(
            "SELECT 1 FROM poi_index i JOIN poi_data d ON d.id = i.id WHERE " +
                positionColumns.joinToString(" AND ") { "i.$it = ?" } + " AND d.data IS ? LIMIT 1",
        )
        val insertIndex = prepareStatement(
            "INSERT INTO poi_index (id, ${positionColumns.joinToString(", ")}) VALUES (?${", ?".repeat(positionColumns.size)})",
        )
        val insertData = prepareStatement("INSERT INTO poi_data (id, data) VALUES (?, ?)")
        // OR IGNORE drops a link that a constraint rejects, such as the same POI and category
        // twice, instead of failing the merge.
        val insertCategory = prepareStatement("INSERT OR IGNORE INTO poi_category_map (id, category) VALUES (?, ?)")
        val sourceCategories = prepareStatement("SELECT category FROM source.poi_category_map WHERE id = ?")
        // New ids start after the output's highest id, or at 1 if poi_data is empty. Source ids
        // are never reused.
        var nextId = singleLong("SELECT COALESCE(MAX(id), 0) + 1 FROM poi_data")
        var duplicates = 0L
        try {
            createStatement().use { statement ->
                statement.executeQuery(
                    "SELECT i.id, $columns, d.data FROM source.poi_index i JOIN source.poi_data d ON d.id = i.id",
                ).use { result ->
                    while (result.next()) {
                        // Result column 1 is the source id, columns 2 to n+1 are the positions,
                        // and column n+2 is the data. For V3 that means lat=2, lon=3 and data=4.
                        val position = positionColumns.indices.map { result.getDouble(it + 2) }
                        val data = result.getString(positionColumns.size + 2)
                        // Positions bind parameters 1 to n, and the data binds n+1.
                        position.forEachIndexed { index, value -> duplicateQuery.setDouble(index + 1, value) }
                        duplicateQuery.setString(positionColumns.size + 1, data)
                        if (duplicateQuery.executeQuery().use { it.next() }) {
                            duplicates += 1
                            continue
                        }
                        val id = nextId++
                        insertIndex.setLong(1, id)
                        position.forEachIndexed { index, value -> insertIndex.setDouble(index + 2, value) }
                        insertIndex.executeUpdate()
                        insertData.setLong(1, id)
                        insertData.setString(2, data)
                        insertData.executeUpdate()
                        // Looks up category links by the POI's original source id, not by the new
                        // id.
                        sourceCategories.setLong(1, result.getLong(1))
                        sourceCategories.executeQuery().use { mapped ->
                            while (mapped.next()) {
                                // Skips links whose category id is missing from
                                // source.poi_categories.
                                val category = categories[mapped.getLong(1)] ?: continue
                                insertCategory.setLong(1, id)
                                insertCategory.setLong(2, category)
                                insertCategory.executeUpdate()
                            }
                        }
                    }
                }
            }
        } finally {
            // Closes all five prepared statements whether the copy loop finishes or throws.
            listOf(duplicateQuery, insertIndex, insertData, insertCategory, sourceCategories).forEach { it.close() }
        }
        return duplicates
    }

    /** The metadata bounds "south,west,north,east" of the main or an attached database, or null. */
    private fun Connection.bounds(database: String = "main"): List<Double>? =
        createStatement().use { statement ->
            statement.executeQuery("SELECT value FROM $database.metadata WHERE name = 'bounds'").use { result ->
                if (result.next()) result.getString(1)?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 } else null
            }
        }
}
