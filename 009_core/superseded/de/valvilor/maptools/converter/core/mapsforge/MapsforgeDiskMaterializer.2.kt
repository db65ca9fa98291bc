/*
 * Turns Mapsforge read results into synthetic OSM nodes, ways and multipolygon relations, stores
 * them in a sharded on-disk directory, and later converts that directory into a PBF file. Each add
 * call keeps only POIs and ways that touch a selection region and skips features whose key is
 * already in a scratch SQLite table. Surviving features get negative IDs built from running
 * ordinals inside this instance's namespace block. writeToPbf closes the shard writer and passes
 * the data directory to MtciPbfWriter, so every add must come before it. close releases everything
 * and deletes the work directory.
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

import org.mapsforge.map.datastore.MapReadResult

internal class MapsforgeDiskMaterializer private constructor(
    private val workDirectory: Path,
    private val dataDirectory: Path,
    private val connection: Connection,
    private val insertSeen: PreparedStatement,
    private val writer: MtciShardWriter,
    namespace: Int,
) : AutoCloseable {
    // Each namespace gets its own block of negative synthetic IDs.
    private val namespaceBase = -((namespace + 1).toLong()) * SYNTHETIC_NAMESPACE_SIZE

    /**
     * Each counter is both the number of objects of that type written so far and the ordinal for
     * the next ID, so the count properties below read them directly.
     */
    private var nextNodeOrdinal = 0L
    private var nextWayOrdinal = 0L
    private var nextRelationOrdinal = 0L
    /**
     * writerClosed blocks further add calls once the shard writer is closed; closed makes close
     * idempotent.
     */
    private var writerClosed = false
    private var closed = false

    val writtenObjectCount: Long
        get() = nextNodeOrdinal + nextWayOrdinal + nextRelationOrdinal

    val nodeCount: Long get() = nextNodeOrdinal
    val wayCount: Long get() = nextWayOrdinal
    val relationCount: Long get() = nextRelationOrdinal

    fun add(
        result: MapReadResult,
        regions: List<GeoSelectionRegion>,
        isCancelled: () -> Boolean,
    ) {
        // Fails once writeToPbf or close has closed the shard writer.
        check(!writerClosed) { "Die Mapsforge-Zwischendaten wurden bereits abgeschlossen." }
        // All seen-table inserts from one call are committed together at the end; on any failure
        // they are rolled back and autocommit is restored.
        connection.autoCommit = false
        try {
            result.pois.forEachIndexed { index, poi ->
                if (index % 10_000 == 0) checkCancellation(isCancelled)
                // A POI outside every region is skipped before its key is built or recorded.
                if (regions.none { it.contains(poi.position.latitude, poi.position.longitude) }) return@forEachIndexed
                val tags = normalized(poi.tags, poi.layer)
                val key = FeatureKeyBuilder().apply {
                    putCoordinate(poi.position)
                    putTags(tags)
                }.build()
                if (!markSeen(POINT_KIND, key)) return@forEachIndexed

                // Example: with namespace 0 the first node gets -1_000_000_000_000 + 0, and the
                // next gets -999_999_999_999.
                val id = nodeId(nextNodeOrdinal++)
                writer.writeNode(
                    OsmPreviewNode(
                        id = id,
                        latitude = poi.position.latitude,
                        longitude = poi.position.longitude,
                        tags = tags,
                    ),
                )
                // Checked after the increment, so an ordinal at or past the block size stops the
                // import with an exception.
                requireNamespaceCapacity(nextNodeOrdinal)
            }

            result.ways.forEachIndexed { index, way ->
                if (index % 2_000 == 0) checkCancellation(isCancelled)
                // A way counts as inside if any point of any part lies in any region, including
                // parts that are dropped next for having fewer than two points.
                val inRegion = way.latLongs.any { part ->
                    part.any { point -> regions.any { it.contains(point.latitude, point.longitude) } }
                }
                if (!inRegion) return@forEachIndexed

                val tags = normalized(way.tags, way.layer)
                val parts = way.latLongs.filter { it.size >= 2 }
                if (parts.isEmpty()) return@forEachIndexed
                val key = featureKey(way, tags)
                if (!markSeen(WAY_KIND, key)) return@forEachIndexed

                // Example: three closed rings with area tags become three untagged ways plus one
                // relation that carries the tags; a single ring or any open part keeps the tags on
                // the ways instead.
                val multipolygon = parts.size > 1 && parts.all { it.isClosed() } && tags.isArea()
                val wayIds = mutableListOf<Long>()
                for (part in parts) {
                    // Every point gets its own new untagged node, so points are never shared
                    // between ways or parts; a five-point ring yields five nodes.
                    val nodeIds = LongArray(part.size) { pointIndex ->
                        val point = part[pointIndex]
                        val id = nodeId(nextNodeOrdinal++)
                        writer.writeNode(
                            OsmPreviewNode(
                                id = id,
                                latitude = point.latitude,
                                longitude = point.longitude,
                                tags = emptyMap(),
                            ),
                        )
                        id
                    }
                    requireNamespaceCapacity(nextNodeOrdinal)

                    val id = wayId(nextWayOrdinal++)
                    wayIds += id
                    writer.writeWay(
                        OsmPreviewWay(
                            id = id,
                            nodeIds = nodeIds,
                            tags = if (multipolygon) emptyMap() else tags,
                        ),
                    )
                    requireNamespaceCapacity(nextWayOrdinal)
                }

                if (multipolygon) {
                    val id = relationId(nextRelationOrdinal++)
                    writer.writeRelation(
                        OsmPreviewRelation(
                            id = id,
                            members = wayIds.mapIndexed { index, memberId ->
                                OsmRelationMember(
                                    memberId = memberId,
                                    memberType = OsmRelationMemberType.WAY,
                                    role = if (index == 0) "outer" else "inner",
                                )
                            },
                            tags = tags + ("type" to "multipolygon"),
                        ),
                    )
                    requireNamespaceCapacity(nextRelationOrdinal)
                }
            }

            // Only reached when both loops finish without cancellation or a capacity error.
            connection.commit()
        } catch (throwable: Throwable) {
            // A rollback failure is swallowed so the original exception is the one rethrown.
            runCatching { connection.rollback() }
            throw throwable
        } finally {
            connection.autoCommit = true
        }
    }

    fun writeToPbf(
        output: Path,
        bounds: GeoBounds,
        onProgress: (MtciPbfWriteProgress) -> Unit,
        isCancelled: () -> Boolean,
    ): MtciPbfWriteReport {
        // Closing the writer first is why later add calls fail their check; closeWriter is
        // idempotent, so repeated calls only close it once.
        closeWriter()
        return MtciPbfWriter.write(
            dataDirectory = dataDirectory,
            out = output,
            requestedBounds = bounds,
            onProgress = onProgress,
            isCancelled = isCancelled,
        )
    }

    // Returns true only the first time a feature key is recorded.
    private fun markSeen(kind: Int, key: FeatureKey): Boolean {
        // The three parameters match the composite primary key, so a repeated kind and key pair is
        // ignored by INSERT OR IGNORE and reports zero changed rows.
        insertSeen.setInt(1, kind)
        insertSeen.setLong(2, key.first)
        insertSeen.setLong(3, key.second)
        return insertSeen.executeUpdate() == 1
    }

    /**
     * Nodes, ways and relations draw from separate counters but share the same base, so their ID
     * values can coincide across types.
     */
    private fun nodeId(ordinal: Long) = namespaceBase + ordinal

    private fun wayId(ordinal: Long) = namespaceBase + ordinal

    private fun relationId(ordinal: Long) = namespaceBase + ordinal

    /**
     * Valid ordinals run from 0 to SYNTHETIC_NAMESPACE_SIZE - 1, which keeps namespace n inside
     * -(n+1)*10^12 up to -n*10^12 - 1 without touching a neighbouring block.
     */
    private fun requireNamespaceCapacity(nextOrdinal: Long) {
        require(nextOrdinal < SYNTHETIC_NAMESPACE_SIZE) {
            "Die Mapsforge-Quelle enthält zu viele Geometrieobjekte für einen Exportauftrag."
        }
    }

    private fun closeWriter() {
        if (!writerClosed) {
            writerClosed = true
            writer.close()
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Every step is attempted even if an earlier one fails; only the first failure is rethrown
        // after all of them have run.
        var failure: Throwable? = null
        runCatching { closeWriter() }.onFailure { failure = failure ?: it }
        runCatching { insertSeen.close() }.onFailure { failure = failure ?: it }
        runCatching { connection.close() }.onFailure { failure = failure ?: it }
        // The work directory holds both the SQLite file and the shard data, so it is removed only
        // after the connection and writer are closed.
        runCatching { deleteTree(workDirectory) }.onFailure { failure = failure ?: it }
        failure?.let { throw it }
    }

    companion object {
        fun create(
            temporaryDirectory: Path,
            namespace: Int,
        ): MapsforgeDiskMaterializer {
            // Namespaces 0 to 999 give bases from -10^12 down to -10^15.
            require(namespace in 0 until 1000) { "Ungültiger Mapsforge-ID-Namensraum: $namespace" }
            Files.createDirectories(temporaryDirectory)
            val workDirectory = Files.createTempDirectory(
                temporaryDirectory,
                "mapsforge-materialization-",
            )
            val dataDirectory = Files.createDirectory(workDirectory.resolve("mtci"))
            var connection: Connection? = null
            return try {
                // Loads the SQLite JDBC driver class before DriverManager is asked for a
                // jdbc:sqlite URL.
                Class.forName("org.sqlite.JDBC")
                connection = DriverManager.getConnection(
                    "jdbc:sqlite:${workDirectory.resolve("seen.sqlite").toAbsolutePath()}",
                )
                connection.createStatement().use { statement ->
                    statement.execute("PRAGMA journal_mode=OFF")
                    statement.execute("PRAGMA synchronous=OFF")
                    statement.execute("PRAGMA temp_store=FILE")
                    // A negative SQLite cache_size is in KiB, here 16384 KiB, about 16 MiB.
                    statement.execute("PRAGMA cache_size=-16384")
                    // WITHOUT ROWID stores rows directly in the primary-key index, which is the
                    // only thing markSeen looks up.
                    statement.execute(
                        "CREATE TABLE seen (" +
                            "kind INTEGER NOT NULL, " +
                            "hash_a INTEGER NOT NULL, " +
                            "hash_b INTEGER NOT NULL, " +
                            "PRIMARY KEY (kind, hash_a, hash_b)" +
                            ") WITHOUT ROWID",
                    )
                }
                val insertSeen = connection.prepareStatement(
                    "INSERT OR IGNORE INTO seen(kind, hash_a, hash_b) VALUES (?, ?, ?)",
                )
                MapsforgeDiskMaterializer(
                    workDirectory = workDirectory,
                    dataDirectory = dataDirectory,
                    connection = connection,
                    insertSeen = insertSeen,
                    writer = MtciShardWriter(dataDirectory, shardCount = SHARD_COUNT),
                    namespace = namespace,
                )
            } catch (throwable: Throwable) {
                // Cleans up a half-built instance; cleanup errors are swallowed so the original
                // failure propagates.
                runCatching { connection?.close() }
                runCatching { deleteTree(workDirectory) }
                throw throwable
            }
        }

        private fun deleteTree(root: Path) {
            if (!Files.exists(root)) return
            Files.walk(root).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
        }

        private const val POINT_KIND = 1
        private const val WAY_KIND = 2
        /**
         * One trillion IDs per namespace, the limit enforced by requireNamespaceCapacity.
         */
        private const val SYNTHETIC_NAMESPACE_SIZE = 1_000_000_000_000L
        private const val SHARD_COUNT = 64
    }
}
