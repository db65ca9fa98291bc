/*
 * Buffers Mapsforge read results in a per-instance scratch directory holding a SQLite database and
 * an MTCI shard writer, then turns them into a PBF file. Points and line ways are deduplicated
 * through hashed keys in the `seen` table and written at once as nodes and ways with synthetic
 * negative IDs. Area ways are only queued in `area_features` and are materialized later in
 * `finish`, one tag group at a time, as closed ways or multipolygon relations. Call `create`
 * first, then `add` any number of times, then `finish` or `writeToPbf`, and finally `close`, which
 * releases the writer and the database and deletes the directory.
 */
package de.valvilor.maptools.converter.core.mapsforge

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.mtci.MtciShardWriter
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriteProgress
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriteReport
import de.valvilor.maptools.converter.core.pbf.MtciPbfWriter
import de.valvilor.maptools.converter.core.pbf.OsmPreviewNode
import de.valvilor.maptools.converter.core.pbf.OsmPreviewRelation
import de.valvilor.maptools.converter.core.pbf.OsmPreviewWay
import de.valvilor.maptools.converter.core.pbf.OsmRelationMember
import de.valvilor.maptools.converter.core.pbf.OsmRelationMemberType

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.util.Comparator

import org.mapsforge.core.model.LatLong
import org.mapsforge.map.datastore.MapReadResult

/** Collects Mapsforge read results on disk and turns them into MTCI intermediate data. */
class MapsforgeDiskMaterializer private constructor(
    private val workDirectory: Path,
    private val dataDirectory: Path,
    private val connection: Connection,
    private val insertSeen: PreparedStatement,
    private val insertArea: PreparedStatement,
    private val writer: MtciShardWriter,
    private val onTopologyWarning: (String) -> Unit,
    namespace: Int,
) : AutoCloseable {
    /**
     * For namespace 0 this is -1,000,000,000,000 and for namespace 2 it is -3,000,000,000,000, so
     * each namespace owns its own block of negative IDs.
     */
    private val namespaceBase = -(namespace + 1L) * SYNTHETIC_NAMESPACE_SIZE
    private var nextNodeOrdinal = 0L
    private var nextWayOrdinal = 0L
    private var nextRelationOrdinal = 0L
    /**
     * Counts area rows queued in `area_features` but not yet written; `finish` resets it once
     * those areas count through the ordinals.
     */
    private var pendingAreaFeatureCount = 0L
    /**
     * `areasMaterialized` makes `finish` run once, `writerClosed` blocks `add` and `finish` after
     * the writer is closed, and `closed` makes `close` idempotent.
     */
    private var areasMaterialized = false
    private var writerClosed = false
    private var closed = false

    /** Guarded render-mask areas (natural=sea/nosea) that kept open edges after consolidation. */
    var incompleteAreaComponentCount: Long = 0L
        /**
         * Incremented only in `writeTopology`, and reported as `topologyWarnings` by `writeToPbf`.
         */
        private set

    /** Nodes, ways and relations written so far plus area features still queued. */
    val writtenObjectCount: Long
        get() = nextNodeOrdinal + nextWayOrdinal + nextRelationOrdinal + pendingAreaFeatureCount

    /**
     * Includes both POI nodes and the untagged vertex nodes that `writeWay` creates.
     */
    val nodeCount: Long
        get() = nextNodeOrdinal

    val wayCount: Long
        get() = nextWayOrdinal

    val relationCount: Long
        get() = nextRelationOrdinal

    /** Adds the POIs and ways of one read result that intersect the selected regions. */
    fun add(
        result: MapReadResult,
        regions: List<GeoSelectionRegion>,
        isCancelled: () -> Boolean,
    ) {
        check(!writerClosed) { "Die Mapsforge-Zwischendaten wurden bereits abgeschlossen." }
        // Built once per call and reused for every area and line test below.
        val intersector = MapsforgeAreaTopology.intersector(regions)
        // Each read result is one transaction: `seen` markers and queued areas are committed
        // together, or rolled back if anything throws, including cancellation.
        connection.autoCommit = false
        try {
            // Cancellation is polled on POIs 0, 10,000, 20,000 and so on, not on every element.
            result.pois.forEachIndexed { index, point ->
                if (index % 10_000 == 0) checkCancellation(isCancelled)
                // A POI is kept only if it lies in at least one region, so an empty region list
                // drops every POI.
                if (regions.none { it.contains(point.position.latitude, point.position.longitude) }) {
                    return@forEachIndexed
                }
                val tags = point.tags.normalized(point.layer)
                // The key combines the position and the normalized tags, so the same POI read from
                // overlapping tiles is written only once.
                val key = FeatureKeyBuilder().apply {
                    putCoordinate(point.position)
                    putTags(tags)
                }.build()
                if (markSeen(POINT_KIND, key)) {
                    writer.writeNode(
                        OsmPreviewNode(
                            nodeId(nextNodeOrdinal++),
                            point.position.latitude,
                            point.position.longitude,
                            tags,
                        ),
                    )
                    requireNamespaceCapacity(nextNodeOrdinal)
                }
            }

            // Ways are heavier than POIs, so cancellation is polled every 2,000 ways.
            result.ways.forEachIndexed { index, way ->
                if (index % 2_000 == 0) checkCancellation(isCancelled)
                val tags = way.tags.normalized(way.layer)
                // Components with fewer than two points are dropped, and a way left with no
                // components is skipped.
                val components = way.latLongs.filter { it.size >= 2 }
                if (components.isEmpty()) return@forEachIndexed
                if (tags.isAreaGeometry(components)) {
                    // Areas that fail to encode are skipped, and an area is counted only when it
                    // intersects the regions and the insert added a new row.
                    val geometry = MapsforgeAreaTopology.encode(way) ?: return@forEachIndexed
                    if (intersector.intersects(geometry.geometry) && insertArea(tags, geometry)) {
                        pendingAreaFeatureCount++
                    }
                } else {
                    // A line way is kept whole if any one of its components intersects; each
                    // component then becomes a separate way with the same tags.
                    val hasIntersectingComponent = components.any { component ->
                        MapsforgeAreaTopology.lineGeometry(component)?.let(intersector::intersects) == true
                    }
                    if (!hasIntersectingComponent || !markSeen(WAY_KIND, way.featureKey(tags))) {
                        return@forEachIndexed
                    }
                    components.forEach { component -> writeWay(component.toList(), tags) }
                }
            }
            connection.commit()
        } catch (throwable: Throwable) {
            runCatching { connection.rollback() }
            throw throwable
        } finally {
            // Runs on success and failure alike, so later statements are not left inside an open
            // transaction.
            connection.autoCommit = true
        }
    }

    /** Finishes queued areas and converts the MTCI intermediate data into a PBF file. */
    fun writeToPbf(
        output: Path,
        bounds: GeoBounds,
        onProgress: (MtciPbfWriteProgress) -> Unit,
        isCancelled: () -> Boolean,
    ): MtciPbfWriteReport {
        // Areas must be materialized and the writer closed before `MtciPbfWriter` reads
        // `dataDirectory`.
        finish(isCancelled)
        closeWriter()
        return MtciPbfWriter.write(dataDirectory, output, bounds, onProgress, isCancelled)
            .copy(topologyWarnings = incompleteAreaComponentCount)
    }

    /** Materializes queued area features one tag group at a time. */
    fun finish(isCancelled: () -> Boolean) {
        // The flag is set before any group is processed, so a later call returns at once even if
        // this one throws.
        if (areasMaterialized) return
        check(!writerClosed) { "Die Mapsforge-Zwischendaten wurden bereits abgeschlossen." }
        areasMaterialized = true
        // The distinct tag keys are loaded in sorted order first, so each group can be read with
        // one reused parameterized query.
        val tagGroups = buildList {
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT DISTINCT tags_key FROM area_features ORDER BY tags_key")
                    .use { rows -> while (rows.next()) add(rows.getString(1)) }
            }
        }
        // Ordering by envelope, then by geometry, feeds `consolidateSpatially` in a fixed spatial
        // order.
        connection.prepareStatement(
            "SELECT geometry FROM area_features WHERE tags_key = ? " +
                "ORDER BY min_x, min_y, max_x, max_y, geometry",
        ).use { geometries ->
            tagGroups.forEachIndexed { index, key ->
                if (index % 32 == 0) checkCancellation(isCancelled)
                geometries.setString(1, key)
                // Every feature in a group shares this one tag map.
                val tags = decodeTags(key)
                geometries.executeQuery().use { rows ->
                    var scanned = 0L
                    // Rows are read and decoded only as `consolidateSpatially` pulls them, with
                    // cancellation polled every 256 rows.
                    val groupGeometries = generateSequence {
                        if (!rows.next()) return@generateSequence null
                        if (scanned++ % 256L == 0L) checkCancellation(isCancelled)
                        MapsforgeAreaTopology.decode(rows.getBytes(1))
                    }
                    MapsforgeAreaTopology.consolidateSpatially(groupGeometries) { result ->
                        writeTopology(result, tags)
                    }
                }
            }
        }
        // The queued areas now count through the node, way and relation ordinals instead.
        pendingAreaFeatureCount = 0L
    }

    /**
     * The envelope columns exist only for the ordering in `finish`. The method returns true only
     * when the row is new, because the insert ignores duplicate tags and geometry.
     */
    private fun insertArea(tags: Map<String, String>, geometry: MapsforgeAreaTopology.EncodedGeometry): Boolean {
        insertArea.setString(1, encodeTags(tags))
        insertArea.setBytes(2, geometry.bytes)
        val envelope = geometry.geometry.envelopeInternal
        insertArea.setDouble(3, envelope.minX)
        insertArea.setDouble(4, envelope.minY)
        insertArea.setDouble(5, envelope.maxX)
        insertArea.setDouble(6, envelope.maxY)
        return insertArea.executeUpdate() == 1
    }

    /**
     * Open edges raise a warning only for natural=sea or natural=nosea. The sample lists at most 8
     * tags sorted by key, with longer lists truncated by `joinToString`.
     */
    private fun writeTopology(result: MapsforgeAreaTopology.Result, tags: Map<String, String>) {
        val isGuardedRenderMask = tags["natural"] in GUARDED_MASK_VALUES
        if (isGuardedRenderMask && result.remainingLines.isNotEmpty()) {
            incompleteAreaComponentCount++
            val sample = tags.entries.sortedBy { it.key }.joinToString(limit = 8) { "${it.key}=${it.value}" }
            onTopologyWarning(
                "Eine Mapsforge-Render-Maske enthielt nach dem chunkübergreifenden Zusammensetzen " +
                    "${result.remainingLines.size} offene Kanten ($sample). " +
                    "Geschlossene Teilflächen wurden rekonstruiert; offene Quelllinien bleiben ungefüllt erhalten.",
            )
        }

        if (result.polygons.isNotEmpty()) {
            val multipolygon = result.polygons.size > 1 || result.polygons.any { it.numInteriorRing > 0 }
            // One polygon without holes becomes a single closed way that carries the full tags.
            if (!multipolygon) {
                writeWay(MapsforgeAreaTopology.canonicalRing(result.polygons.single().exteriorRing), tags)
            } else {
                // Otherwise member ways carry only `layer`, and the relation carries the full tags
                // plus type=multipolygon. For example, two polygons, one with a hole, give three
                // member ways and one relation.
                val members = mutableListOf<OsmRelationMember>()
                val memberTags = tags["layer"]?.let { mapOf("layer" to it) }.orEmpty()
                result.polygons.forEach { polygon ->
                    val outer = writeWay(MapsforgeAreaTopology.canonicalRing(polygon.exteriorRing), memberTags)
                    members += OsmRelationMember(outer, OsmRelationMemberType.WAY, "outer")
                    repeat(polygon.numInteriorRing) { index ->
                        val inner = writeWay(MapsforgeAreaTopology.canonicalRing(polygon.getInteriorRingN(index)), memberTags)
                        members += OsmRelationMember(inner, OsmRelationMemberType.WAY, "inner")
                    }
                }
                writer.writeRelation(
                    OsmPreviewRelation(
                        relationId(nextRelationOrdinal++),
                        members,
                        tags + ("type" to "multipolygon"),
                    ),
                )
                requireNamespaceCapacity(nextRelationOrdinal)
            }
        }

        // Unclosed lines stay as plain ways with the full tags; x is longitude and y is latitude,
        // hence `LatLong(it.y, it.x)`.
        result.remainingLines.forEach { line -> writeWay(line.coordinates.map { LatLong(it.y, it.x) }, tags) }
    }

    /**
     * Every call writes fresh, untagged vertex nodes, so ways never share nodes. For a closed ring
     * `[a, b, c, a]`, three nodes are written and the last slot reuses the first ID, giving IDs
     * `[n, n+1, n+2, n]`.
     */
    private fun writeWay(coordinates: List<LatLong>, tags: Map<String, String>): Long {
        require(coordinates.size >= 2) { "Ein Mapsforge-Way benötigt mindestens zwei Koordinaten." }
        val closed = coordinates.size >= 4 && coordinates.first() == coordinates.last()
        val vertices = if (closed) coordinates.dropLast(1) else coordinates
        val nodeIds = LongArray(coordinates.size)
        vertices.forEachIndexed { index, coordinate ->
            val id = nodeId(nextNodeOrdinal++)
            nodeIds[index] = id
            writer.writeNode(OsmPreviewNode(id, coordinate.latitude, coordinate.longitude, emptyMap()))
        }
        if (closed) nodeIds[nodeIds.lastIndex] = nodeIds.first()
        // Capacity is checked only after all nodes of the way have been written.
        requireNamespaceCapacity(nextNodeOrdinal)
        val wayId = wayId(nextWayOrdinal++)
        writer.writeWay(OsmPreviewWay(wayId, nodeIds, tags))
        requireNamespaceCapacity(nextWayOrdinal)
        return wayId
    }

    /**
     * Returns true only the first time a (kind, key) pair is inserted; `INSERT OR IGNORE` reports
     * 0 updated rows for duplicates.
     */
    private fun markSeen(kind: Int, key: FeatureKey): Boolean {
        insertSeen.setInt(1, kind)
        insertSeen.setLong(2, key.first)
        insertSeen.setLong(3, key.second)
        return insertSeen.executeUpdate() == 1
    }

    /**
     * Nodes, ways and relations share one base but use separate counters, so IDs repeat across
     * types but never within a type.
     */
    private fun nodeId(ordinal: Long): Long = namespaceBase + ordinal
    private fun wayId(ordinal: Long): Long = namespaceBase + ordinal
    private fun relationId(ordinal: Long): Long = namespaceBase + ordinal

    /**
     * Throws `IllegalArgumentException` once a counter reaches 10^12, which keeps each ID inside
     * its namespace block.
     */
    private fun requireNamespaceCapacity(nextOrdinal: Long) {
        require(nextOrdinal < SYNTHETIC_NAMESPACE_SIZE) {
            "Die Mapsforge-Quelle enthält zu viele Geometrieobjekte für einen Exportauftrag."
        }
    }

    private fun closeWriter() {
        if (!writerClosed) {
            // The flag is set before `close`, so a failing close is not attempted again.
            writerClosed = true
            writer.close()
        }
    }

    /**
     * Every resource is released even if an earlier step fails, and only the first failure is
     * rethrown at the end.
     */
    override fun close() {
        if (closed) return
        closed = true
        var firstFailure: Throwable? = null
        runCatching { closeWriter() }.onFailure { firstFailure = it }
        runCatching { insertSeen.close() }.onFailure { if (firstFailure == null) firstFailure = it }
        runCatching { insertArea.close() }.onFailure { if (firstFailure == null) firstFailure = it }
        runCatching { connection.close() }.onFailure { if (firstFailure == null) firstFailure = it }
        runCatching { deleteTree(workDirectory) }.onFailure { if (firstFailure == null) firstFailure = it }
        firstFailure?.let { throw it }
    }

    companion object {
        private val GUARDED_MASK_VALUES = setOf("sea", "nosea")
        private const val POINT_KIND = 1
        private const val WAY_KIND = 2
        private const val SYNTHETIC_NAMESPACE_SIZE = 1_000_000_000_000L
        private const val SHARD_COUNT = 64

        fun create(
            temporaryDirectory: Path,
            namespace: Int,
            onTopologyWarning: (String) -> Unit = {},
        ): MapsforgeDiskMaterializer {
            // 1000 namespaces of 10^12 IDs each keep every ID above -10^15.
            require(namespace in 0..999) { "Ungültiger Mapsforge-ID-Namensraum: $namespace" }
            Files.createDirectories(temporaryDirectory)
            // Each materializer gets its own unique directory, so parallel instances never share a
            // database or shards.
            val directory = Files.createTempDirectory(temporaryDirectory, "mapsforge-materialization-")
            val dataDirectory = Files.createDirectory(directory.resolve("mtci"))
            var connection: Connection? = null
            try {
                Class.forName("org.sqlite.JDBC")
                val database = DriverManager.getConnection("jdbc:sqlite:${directory.resolve("seen.sqlite").toAbsolutePath()}")
                connection = database
                database.createStatement().use { statement ->
                    statement.execute("PRAGMA journal_mode=OFF")
                    statement.execute("PRAGMA synchronous=OFF")
                    statement.execute("PRAGMA temp_store=FILE")
                    statement.execute("PRAGMA cache_size=-16384")
                    statement.execute(
                        """
                        CREATE TABLE seen (
                            kind INTEGER NOT NULL,
                            hash_a INTEGER NOT NULL,
                            hash_b INTEGER NOT NULL,
                            PRIMARY KEY (kind, hash_a, hash_b)
                        ) WITHOUT ROWID
                        """.trimIndent(),
                    )
                    // The (tags_key, geometry) primary key drops identical areas read from
                    // adjacent tiles and also serves the per-group query in `finish`.
                    statement.execute(
                        """
                        CREATE TABLE area_features (
                            tags_key TEXT NOT NULL,
                            geometry BLOB NOT NULL,
                            min_x REAL NOT NULL,
                            min_y REAL NOT NULL,
                            max_x REAL NOT NULL,
                            max_y REAL NOT NULL,
                            PRIMARY KEY (tags_key, geometry)
                        ) WITHOUT ROWID
                        """.trimIndent(),
                    )
                }
                val insertSeen = database.prepareStatement(
                    "INSERT OR IGNORE INTO seen(kind, hash_a, hash_b) VALUES (?, ?, ?)",
                )
                val insertArea = database.prepareStatement(
                    "INSERT OR IGNORE INTO area_features(tags_key, geometry, min_x, min_y, max_x, max_y) VALUES (?, ?, ?, ?, ?, ?)",
                )
                return MapsforgeDiskMaterializer(
                    directory,
                    dataDirectory,
                    database,
                    insertSeen,
                    insertArea,
                    MtciShardWriter(dataDirectory, SHARD_COUNT),
                    onTopologyWarning,
                    namespace,
                )
            } catch (throwable: Throwable) {
                // On a setup failure, cleanup errors are swallowed so the original throwable is
                // the one rethrown.
                runCatching { connection?.close() }
                runCatching { deleteTree(directory) }
                throw throwable
            }
        }

        /**
         * The reverse sort puts children before their parents, so each directory is empty when it
         * is deleted.
         */
        private fun deleteTree(root: Path) {
            if (!Files.exists(root)) return
            Files.walk(root).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
        }
    }
}
