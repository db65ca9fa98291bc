package de.zalrarix.mpmappane.maps.internal.mbtiles

import de.zalrarix.mpmappane.maps.internal.sqlite.RandomAccessSource
import de.zalrarix.mpmappane.maps.internal.sqlite.SqliteReader
import kotlin.jvm.internal.Ref

/**
 * An `.mbtiles` file: a SQLite container holding an XYZ tile pyramid, read through [SqliteReader].
 *
 * Two on-disk layouts are handled behind the one [getTileTms]/[getTile] contract. MBTiles files store
 * TMS rows (bottom-up); [getTile] takes XYZ rows (top-down) and flips them:
 *
 *  - **`tiles` table**: one row per cell, columns `zoom_level, tile_column, tile_row, tile_data`,
 *    keyed by the `tile_index` index when present (a full-table rowid walk otherwise).
 *  - **`map` + `images` deduplicated layout**: payloads live once in `images(tile_id, tile_data)` and
 *    the cells are `map(zoom_level, tile_column, tile_row, tile_id)` rows; the `images_id` index
 *    resolves tile_id to the payload row when present (a full walk of `images` otherwise).
 *
 * An `images` table declared `WITHOUT ROWID` is not supported.
 *
 * Instances must be [close]d.
 */
internal class MBTilesFile private constructor(
    private val reader: SqliteReader,
    private val store: TileStore,
    val metadata: Map<String, String>,
    val minZoom: Int,
    val maxZoom: Int,
) {
    /** The `format` metadata value, or null if absent. */
    val format: String? get() = metadata["format"]

    fun getTileTms(zoom: Int, column: Int, tmsRow: Int): ByteArray? =
        store.blob(reader, packKey(zoom, column, tmsRow))

    /** @param row XYZ row (top-down, slippy-map convention). */
    fun getTile(zoom: Int, column: Int, row: Int): ByteArray? =
        getTileTms(zoom, column, (1 shl zoom) - 1 - row)

    fun close() {
        reader.close()
    }

    /**
     * One storage layout's tile-payload lookups. Keys pack all three coordinates into one Long
     * (zoom from bit 58, column from bit 29, row in the low bits).
     */
    private interface TileStore {
        /** Tile blob for the packed TMS key, or null if absent. */
        fun blob(reader: SqliteReader, key: Long): ByteArray?
    }

    /** Plain `tiles` table: packed key to rowid, payload read from the table row. */
    private class PlainStore(
        private val tilesRoot: Int,
        private val keyToRowid: Map<Long, Long>,
        private val tileDataCol: Int,
    ) : TileStore {
        override fun blob(reader: SqliteReader, key: Long): ByteArray? {
            val rowid = keyToRowid[key] ?: return null
            val payload = reader.findTableRow(tilesRoot, rowid) ?: return null
            // Only the columns up to tile_data are decoded. A shorter record or a non-blob value
            // yields null.
            return reader.decodeColumns(payload, tileDataCol + 1).getOrNull(tileDataCol) as? ByteArray
        }
    }

    /** Deduplicated `map`+`images` layout: cells map to shared tile_id payloads. */
    private class DedupStore(
        private val imagesRoot: Int,
        private val keyToTileId: Map<Long, String>,
        private val tileIdToRowid: Map<String, Long>,
        private val tileDataCol: Int,
    ) : TileStore {
        override fun blob(reader: SqliteReader, key: Long): ByteArray? {
            val tileId = keyToTileId[key] ?: return null
            val rowid = tileIdToRowid[tileId] ?: return null
            val payload = reader.findTableRow(imagesRoot, rowid) ?: return null
            return reader.decodeColumns(payload, tileDataCol + 1).getOrNull(tileDataCol) as? ByteArray
        }
    }

    companion object {
        /**
         * Zoom sits from bit 58, column in bits 29–57 and row in the low 29 bits, so keys stay
         * distinct only while column and tmsRow are in 0 until 2^29. For example, zoom 2, column
         * 3, row 1 packs to (2 shl 58) or (3 shl 29) or 1.
         */
        private fun packKey(z: Int, column: Int, tmsRow: Int): Long =
            (z.toLong() shl 58) or (column.toLong() shl 29) or tmsRow.toLong()

        /**
         * Open [source] as MBTiles, or null if it is not one of the two supported tile-table layouts.
         *
         * [source] is closed on every path except when a file is returned; the returned file owns it.
         */
        fun open(source: RandomAccessSource): MBTilesFile? {
            // Set only just before returning a file, so the finally block closes the source on
            // every null return and on any exception thrown while reading.
            var keepSource = false
            try {
            val reader = SqliteReader(source)
            // One walk of sqlite_master: the data tables ("tiles" / "map" + "images"), their indexes,
            // and the "metadata" table — presence of the data tables doubles as the MBTiles
            // discriminator.
            var tilesRoot = -1
            var tileIndexRoot = -1
            var tilesSql: String? = null
            var mapRoot = -1
            var mapSql: String? = null
            var imagesRoot = -1
            var imagesSql: String? = null
            var imagesIdRoot = -1
            var metadataRoot = -1
            // Page 1 is always the root of sqlite_master, whose records are (type, name, tbl_name,
            // rootpage, sql); rootpage is index 3 and sql is index 4.
            reader.walkTable(1) { _, payload ->
                val row = reader.decodeColumns(payload, 5)
                val type = row.getOrNull(0) as? String
                val name = row.getOrNull(1) as? String ?: return@walkTable
                // A missing rootpage becomes 0, which every later `> 0` check treats as "not
                // found".
                val root = (row.getOrNull(3) as? Long)?.toInt() ?: 0
                val sql = row.getOrNull(4) as? String
                when {
                    name == "tiles" && type == "table" -> {
                        tilesRoot = root
                        tilesSql = sql
                    }
                    name == "tile_index" && type == "index" -> tileIndexRoot = root
                    name == "map" && type == "table" -> {
                        mapRoot = root
                        mapSql = sql
                    }
                    name == "images" && type == "table" -> {
                        imagesRoot = root
                        imagesSql = sql
                    }
                    name == "images_id" && type == "index" -> imagesIdRoot = root
                    name == "metadata" && type == "table" -> metadataRoot = root
                }
            }
            val metadata = if (metadataRoot > 0) readMetadata(reader, metadataRoot) else emptyMap()

            // The bounds start inverted so the first noted zoom sets both of them. They stay
            // inverted when no tile is seen.
            val calculatedMin = Ref.IntRef().also { it.element = Int.MAX_VALUE }
            val calculatedMax = Ref.IntRef().also { it.element = Int.MIN_VALUE }
            fun note(z: Int) {
                if (z < calculatedMin.element) calculatedMin.element = z
                if (z > calculatedMax.element) calculatedMax.element = z
            }

            val store: TileStore
            when {
                // When a file has both layouts, the plain `tiles` table wins.
                tilesRoot > 0 -> {
                    // Plain shape: one row per cell; values come from re-walking by rowid.
                    val tileDataCol = columnIndex(tilesSql, "tile_data").takeIf { it >= 0 } ?: 3
                    val keyToRowid = HashMap<Long, Long>()
                    if (tileIndexRoot > 0) {
                        // Index records hold the indexed columns followed by the table rowid. This
                        // assumes tile_index covers zoom_level, tile_column and tile_row in that
                        // order. A non-integer value throws here, and open then fails after
                        // closing the source.
                        reader.walkIndex(tileIndexRoot) { payload ->
                            val cols = reader.decodeColumns(payload, 4)
                            val z = (cols[0] as Long).toInt()
                            keyToRowid[packKey(z, (cols[1] as Long).toInt(), (cols[2] as Long).toInt())] =
                                cols[3] as Long
                            note(z)
                        }
                    } else {
                        val cz = columnIndex(tilesSql, "zoom_level").let { if (it >= 0) it else 0 }
                        val cx = columnIndex(tilesSql, "tile_column").let { if (it >= 0) it else 1 }
                        val cy = columnIndex(tilesSql, "tile_row").let { if (it >= 0) it else 2 }
                        reader.walkTable(tilesRoot) { rowid, payload ->
                            val cols = reader.decodeColumns(payload, maxOf(cz, cx, cy) + 1)
                            val z = (cols[cz] as Long).toInt()
                            // If two rows pack to the same key, the row walked last wins.
                            keyToRowid[packKey(z, (cols[cx] as Long).toInt(), (cols[cy] as Long).toInt())] = rowid
                            note(z)
                        }
                    }
                    store = PlainStore(tilesRoot, keyToRowid, tileDataCol)
                }
                mapRoot > 0 && imagesRoot > 0 -> {
                    // An `images` table without rowids cannot be looked up by rowid.
                    if (imagesSql?.contains("WITHOUT ROWID", ignoreCase = true) == true) return null
                    val mz = columnIndex(mapSql, "zoom_level")
                    val mx = columnIndex(mapSql, "tile_column")
                    val my = columnIndex(mapSql, "tile_row")
                    val mtid = columnIndex(mapSql, "tile_id")
                    val idataCol = columnIndex(imagesSql, "tile_data")
                    // All structural columns must be present.
                    if (mz < 0 || mx < 0 || my < 0 || mtid < 0 || idataCol < 0) return null

                    val keyToTileId = HashMap<Long, String>()
                    reader.walkTable(mapRoot) { _, payload ->
                        val cols = reader.decodeColumns(payload, maxOf(mz, mx, my, mtid) + 1)
                        // Map rows whose tile_id is not text are skipped, so those cells read as
                        // absent.
                        val tid = cols[mtid] as? String ?: return@walkTable
                        val z = (cols[mz] as Long).toInt()
                        keyToTileId[packKey(z, (cols[mx] as Long).toInt(), (cols[my] as Long).toInt())] = tid
                        note(z)
                    }
                    val tileIdToRowid = HashMap<String, Long>()
                    if (imagesIdRoot > 0) {
                        // This assumes images_id indexes tile_id alone, so each record is
                        // (tile_id, rowid).
                        reader.walkIndex(imagesIdRoot) { payload ->
                            val cols = reader.decodeColumns(payload, 2)
                            val tid = cols[0] as? String ?: return@walkIndex
                            tileIdToRowid[tid] = cols[1] as Long
                        }
                    } else {
                        val tidCol = columnIndex(imagesSql, "tile_id")
                        // Without the index, tile_id must be found by name to build the lookup
                        // from a table walk.
                        if (tidCol < 0) return null
                        reader.walkTable(imagesRoot) { rowid, payload ->
                            val tid = reader.decodeColumns(payload, tidCol + 1)[tidCol] as? String ?: return@walkTable
                            tileIdToRowid[tid] = rowid
                        }
                    }
                    store = DedupStore(imagesRoot, keyToTileId, tileIdToRowid, idataCol)
                }
                else -> return null
            }

            var minZoom = calculatedMin.element
            var maxZoom = calculatedMax.element
            // Only reached when no row was noted, because any noted zoom makes min <= max.
            if (minZoom > maxZoom) {
                // No tiles found: report a zero zoom range.
                minZoom = 0
                maxZoom = 0
            }
            keepSource = true
            return MBTilesFile(reader, store, metadata, minZoom, maxZoom)
            } finally {
                if (!keepSource) source.close()
            }
        }

        /**
         * This assumes name and value are the first two columns. Rows with non-text values are
         * skipped, and a repeated name keeps the last value walked.
         */
        private fun readMetadata(reader: SqliteReader, root: Int): Map<String, String> {
            val metadata = HashMap<String, String>()
            reader.walkTable(root) { _, payload ->
                val cols = reader.decodeColumns(payload, 2)
                val name = cols.getOrNull(0) as? String ?: return@walkTable
                val value = cols.getOrNull(1) as? String ?: return@walkTable
                metadata[name] = value
            }
            return metadata
        }

        /** Index of [columnName] in a CREATE TABLE statement's column list, or -1. */
        private fun columnIndex(createSql: String?, columnName: String): Int =
            parseColumnNames(createSql ?: return -1).indexOfFirst { it.equals(columnName, ignoreCase = true) }

        /**
         * Column names of a `CREATE TABLE` statement, in declaration order: the top-level
         * comma-separated definitions whose first word is not a table-constraint keyword
         * (PRIMARY/UNIQUE/CHECK/FOREIGN/CONSTRAINT).
         */
        private fun parseColumnNames(createSql: String): List<String> {
            val open = createSql.indexOf('(')
            // lastIndexOf skips trailing clauses such as WITHOUT ROWID so that only the column
            // list is scanned.
            val close = createSql.lastIndexOf(')')
            if (open < 0 || close <= open) return emptyList()
            val names = ArrayList<String>()
            val definition = StringBuilder()

            fun flushDefinition() {
                val text = definition.toString().trim()
                definition.setLength(0)
                if (text.isEmpty()) return
                // The first word ends at whitespace or '(', and surrounding quote characters are
                // stripped. For example, `"tile_data" BLOB` gives tile_data.
                val first = text.takeWhile { !it.isWhitespace() && it != '(' }
                    .trim('"', '`', '[', ']', '\'')
                if (first.isEmpty() || first.uppercase() in TABLE_CONSTRAINT_KEYWORDS) return
                names.add(first)
            }

            // Depth tracking keeps commas inside parentheses, such as DECIMAL(10,2) or CHECK(a,b),
            // from splitting a definition.
            var depth = 0
            for (i in open + 1 until close) {
                val c = createSql[i]
                when (c) {
                    '(' -> {
                        depth++
                        definition.append(c)
                    }
                    ')' -> {
                        depth--
                        definition.append(c)
                    }
                    ',' -> if (depth == 0) flushDefinition() else definition.append(c)
                    else -> definition.append(c)
                }
            }
            // The last definition has no trailing comma, so it is flushed here.
            flushDefinition()
            return names
        }

        private val TABLE_CONSTRAINT_KEYWORDS =
            setOf("PRIMARY", "UNIQUE", "CHECK", "FOREIGN", "CONSTRAINT")
    }

}
