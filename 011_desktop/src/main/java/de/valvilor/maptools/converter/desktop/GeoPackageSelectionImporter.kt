/*
 * Loads a GeoPackage file read-only through the SQLite JDBC driver and turns its feature
 * geometries into one reference overlay. It first lists the feature layers by joining the
 * geometry-column, contents and spatial-reference tables. For each layer it builds a transform
 * from the layer's CRS to WGS 84 longitude/latitude. Every non-null geometry blob then goes, with
 * that transform, to a GeoPackageGeometryReader that writes into one shared
 * ReferenceGeometryCollector. The collector becomes the overlay only after the connection is
 * closed.
 */
package de.valvilor.maptools.converter.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import org.apache.sis.referencing.CRS
import org.apache.sis.referencing.CommonCRS
import org.apache.sis.referencing.crs.AbstractCRS
import org.apache.sis.referencing.cs.AxesConvention

/**
 * Reads the geometries of every feature table of a GeoPackage (SQLite) as a reference overlay,
 * transformed to WGS 84 longitude/latitude.
 */
object GeoPackageSelectionImporter {
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; a larger file fails before any connection is opened.
     */
    private const val MAX_FILE_BYTES = 512L * 1024L * 1024L

    fun read(path: Path): ReferenceSelectionOverlay {
        val source = path.toAbsolutePath().normalize()
        require(Files.isRegularFile(source)) { "GeoPackage-Datei nicht gefunden: $source" }
        require(Files.size(source) <= MAX_FILE_BYTES) { "Die GeoPackage-Datei ist größer als 512 MiB." }
        // Loading the driver class lets DriverManager resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC")
        val collector = ReferenceGeometryCollector()
        // The mode=ro query parameter on the file URI opens the database read-only, and use closes
        // the connection even when a layer fails.
        DriverManager.getConnection("jdbc:sqlite:${source.toUri()}?mode=ro").use { connection ->
            val layers = connection.prepareStatement(
                """
                SELECT g.table_name, g.column_name, g.srs_id, s.organization, s.organization_coordsys_id
                FROM gpkg_geometry_columns g
                JOIN gpkg_contents c ON c.table_name = g.table_name
                JOIN gpkg_spatial_ref_sys s ON s.srs_id = g.srs_id
                WHERE c.data_type = 'features'
                """.trimIndent(),
            ).use { statement ->
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(
                                GeoPackageLayer(
                                    table = result.getString(1),
                                    column = result.getString(2),
                                    srsId = result.getInt(3),
                                    organization = result.getString(4),
                                    code = result.getInt(5),
                                ),
                            )
                        }
                    }
                }
            }
            // A layer counts only if its table is marked as features and its srs_id joins a
            // spatial reference row, so other files fail here instead of yielding an empty
            // overlay.
            require(layers.isNotEmpty()) { "Die GeoPackage-Datei enthält keine Geometrieebene." }
            layers.forEach { layer ->
                val transform = CRS.findOperation(layer.crs(), CommonCRS.WGS84.normalizedGeographic(), null).mathTransform
                connection.createStatement().use { statement ->
                    statement.executeQuery("SELECT ${quoted(layer.column)} FROM ${quoted(layer.table)}").use { result ->
                        while (result.next()) {
                            // Rows whose geometry column is NULL are skipped.
                            val bytes = result.getBytes(1) ?: continue
                            // All readers share one collector, so geometries of every layer end up
                            // in the same overlay.
                            GeoPackageGeometryReader(bytes, layer.srsId, transform, collector).read()
                        }
                    }
                }
            }
        }
        return collector.toOverlay(source, ReferenceFileFormat.GEOPACKAGE)
    }

    // Table and column names come from the file itself and cannot be bound as parameters.
    private fun quoted(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

    private data class GeoPackageLayer(
        val table: String,
        val column: String,
        val srsId: Int,
        val organization: String,
        val code: Int,
    ) {
        // GeoPackage stores x before y, so the CRS is taken in longitude-first (right-handed) order.
        fun crs() = AbstractCRS.castOrCopy(CRS.forCode("${organization.uppercase()}:$code"))
            .forConvention(AxesConvention.RIGHT_HANDED)
    }
}
