/*
 * Stand-in for the Mapsforge POI writer Osmosis plug-in (task "--poi-writer"), which no registry
 * serves. It takes the arguments the map converter worker passes (file, bbox, all-tags,
 * preferred-language, comment, progress-logs) and writes a Mapsforge POI SQLite file (schema v4:
 * metadata, poi_categories, poi_category_map, poi_data, R*-tree poi_index, FTS5 poi_data_fts) from the
 * tagged nodes it receives. Categories come from the built-in tag mapping below (tag key as parent,
 * tag value as child category). Ways are not written ("ways=false" in the metadata).
 */
package stub.mapsforge.poiwriter

import org.openstreetmap.osmosis.core.container.v0_6.EntityContainer
import org.openstreetmap.osmosis.core.domain.v0_6.Node
import org.openstreetmap.osmosis.core.pipeline.common.TaskConfiguration
import org.openstreetmap.osmosis.core.pipeline.common.TaskManager
import org.openstreetmap.osmosis.core.pipeline.common.TaskManagerFactory
import org.openstreetmap.osmosis.core.pipeline.v0_6.SinkManager
import org.openstreetmap.osmosis.core.plugin.PluginLoader
import org.openstreetmap.osmosis.core.task.v0_6.Sink
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.logging.Logger

/** Tag keys whose nodes become POIs; the key is the parent category, the value the child. */
private val POI_KEYS = listOf(
    "amenity", "shop", "tourism", "leisure", "historic", "office", "craft", "healthcare", "emergency", "sport",
)

class PoiWriterPluginLoader : PluginLoader {
    override fun loadTaskFactories(): Map<String, TaskManagerFactory> = mapOf("poi-writer" to PoiWriterFactory())
}

class PoiWriterFactory : TaskManagerFactory() {
    override fun createTaskManagerImpl(taskConfig: TaskConfiguration): TaskManager {
        val bbox = getStringArgument(taskConfig, "bbox", "")
            .takeIf { it.isNotBlank() }
            ?.split(',')
            ?.map { it.trim().toDouble() }
            ?.also { require(it.size == 4) { "bbox needs minLat,minLon,maxLat,maxLon" } }
        // Only file, bbox, all-tags, preferred-language, comment and progress-logs are read here;
        // the Mapsforge POI writer also accepts options such as tag-mapping-file and ways, which
        // this stub never reads, so passing them changes nothing in the output.
        val writer = PoiWriterTask(
            output = Path.of(getStringArgument(taskConfig, "file")),
            bbox = bbox,
            allTags = getBooleanArgument(taskConfig, "all-tags", true),
            preferredLanguage = getStringArgument(taskConfig, "preferred-language", ""),
            comment = getStringArgument(taskConfig, "comment", ""),
            progressLogs = getBooleanArgument(taskConfig, "progress-logs", false),
        )
        return SinkManager(taskConfig.id, writer, taskConfig.pipeArgs)
    }
}

class PoiWriterTask(
    private val output: Path,
    private val bbox: List<Double>?,
    private val allTags: Boolean,
    private val preferredLanguage: String,
    private val comment: String,
    private val progressLogs: Boolean,
) : Sink {
    private class Poi(val id: Long, val latitude: Double, val longitude: Double, val data: String, val categories: List<Pair<String, String>>)

    private val pois = ArrayList<Poi>()
    private var entities = 0L

    override fun initialize(metaData: MutableMap<String, Any>?) = Unit

    override fun process(entityContainer: EntityContainer) {
        entities += 1
        if (progressLogs && entities % 100_000L == 0L) LOG.info("processed $entities entities, ${pois.size} POIs")
        val node = entityContainer.entity as? Node ?: return
        val tags = node.tags.associate { it.key to it.value }
        // A node becomes a POI only when it has one of the fixed POI_KEYS, with one category per
        // matching key, for example amenity=cafe gives parent amenity and child cafe; the
        // Mapsforge writer instead takes its categories and matching rules from a tag-mapping XML
        // file.
        val categories = POI_KEYS.mapNotNull { key -> tags[key]?.let { key to it } }
        if (categories.isEmpty()) return
        if (bbox != null && (node.latitude !in bbox[0]..bbox[2] || node.longitude !in bbox[1]..bbox[3])) return
        val kept = if (allTags) tags else tags.filterKeys { it == "name" || it == "name:$preferredLanguage" }
        val data = kept.entries.joinToString("\r") { "${it.key}=${it.value}" }
        pois += Poi(node.id, node.latitude, node.longitude, data, categories)
    }

    override fun complete() {
        Files.deleteIfExists(output)
        Class.forName("org.sqlite.JDBC")
        DriverManager.getConnection("jdbc:sqlite:${output.toAbsolutePath()}").use { connection ->
            connection.autoCommit = false
            connection.createStatement().use { statement ->
                statement.execute("CREATE TABLE metadata (name TEXT, value TEXT)")
                statement.execute("CREATE TABLE poi_categories (id INTEGER PRIMARY KEY, name TEXT, parent INTEGER)")
                statement.execute("CREATE TABLE poi_data (id INTEGER PRIMARY KEY, data TEXT)")
                statement.execute("CREATE TABLE poi_category_map (id INTEGER, category INTEGER, PRIMARY KEY (id, category))")
                statement.execute("CREATE VIRTUAL TABLE poi_index USING rtree(id, minLat, maxLat, minLon, maxLon)")
                statement.execute("CREATE INDEX poi_category_map_idx ON poi_category_map (category)")
            }
            // Category ids: "root" is 0, then one per tag key and one per key/value pair.
            val categoryIds = linkedMapOf<Pair<String, String?>, Int>()
            connection.prepareStatement("INSERT INTO poi_categories (id, name, parent) VALUES (?, ?, ?)").use { insert ->
                fun category(key: String, value: String?): Int = categoryIds.getOrPut(key to value) {
                    val parent = if (value == null) 0 else category(key, null)
                    val id = categoryIds.size + 1
                    insert.setInt(1, id)
                    insert.setString(2, value ?: key)
                    insert.setInt(3, parent)
                    insert.executeUpdate()
                    id
                }
                insert.setInt(1, 0)
                insert.setString(2, "root")
                insert.setNull(3, java.sql.Types.INTEGER)
                insert.executeUpdate()
                val index = connection.prepareStatement("INSERT INTO poi_index VALUES (?, ?, ?, ?, ?)")
                val data = connection.prepareStatement("INSERT INTO poi_data (id, data) VALUES (?, ?)")
                val map = connection.prepareStatement("INSERT OR IGNORE INTO poi_category_map (id, category) VALUES (?, ?)")
                pois.forEach { poi ->
                    index.setLong(1, poi.id)
                    index.setDouble(2, poi.latitude)
                    index.setDouble(3, poi.latitude)
                    index.setDouble(4, poi.longitude)
                    index.setDouble(5, poi.longitude)
                    index.executeUpdate()
                    data.setLong(1, poi.id)
                    data.setString(2, poi.data)
                    data.executeUpdate()
                    poi.categories.forEach { (key, value) ->
                        map.setLong(1, poi.id)
                        map.setInt(2, category(key, value))
                        map.executeUpdate()
                    }
                }
                listOf(index, data, map).forEach { it.close() }
            }
            val bounds = bbox ?: listOf(
                pois.minOfOrNull { it.latitude } ?: 0.0, pois.minOfOrNull { it.longitude } ?: 0.0,
                pois.maxOfOrNull { it.latitude } ?: 0.0, pois.maxOfOrNull { it.longitude } ?: 0.0,
            )
            connection.prepareStatement("INSERT INTO metadata (name, value) VALUES (?, ?)").use { insert ->
                listOf(
                    "bounds" to bounds.joinToString(","),
                    "comment" to comment,
                    "date" to System.currentTimeMillis().toString(),
                    "language" to preferredLanguage,
                    "version" to "4",
                    "ways" to "false",
                    "writer" to "stub-mapsforge-poi-writer",
                ).forEach { (name, value) ->
                    insert.setString(1, name)
                    insert.setString(2, value)
                    insert.executeUpdate()
                }
            }
            connection.createStatement().use { statement ->
                statement.execute("CREATE VIRTUAL TABLE poi_data_fts USING fts5(data, content='poi_data', content_rowid='id')")
                statement.execute("INSERT INTO poi_data_fts(poi_data_fts) VALUES ('rebuild')")
            }
            connection.commit()
        }
        if (progressLogs) LOG.info("wrote ${pois.size} POIs to $output")
    }

    override fun close() = Unit

    private companion object {
        val LOG: Logger = Logger.getLogger(PoiWriterTask::class.java.name)
    }
}
