package de.zalrarix.mpmappane.maps.internal.sqlite

/**
 * Minimal read-only SQLite 3 decoder: walks table and index b-trees
 * ([walkTable], [walkIndex]), looks up table rows by rowid ([findTableRow]),
 * follows overflow-page payloads and decodes record columns ([decodeColumns]).
 *
 * Everything is a lazy positioned read over [source], so only the pages a
 * query touches are loaded.
 */
internal class SqliteReader(private val source: RandomAccessSource) {

    val pageSize: Int

    /** `page_size - reserved_bytes_per_page`: usable payload per page. */
    private val usableSize: Int

    init {
        val header = source.readFully(0, 100)
        val magic = "SQLite format 3"
        for (i in magic.indices) {
            require(header[i] == magic[i].code.toByte()) { "Not a SQLite file" }
        }
        val ps = readU16(header, 16)
        // 1 encodes 65536 (the maximum page size).
        pageSize = if (ps == 1) 65536 else ps
        val reserved = header[20].toInt() and 0xFF
        usableSize = pageSize - reserved
    }

    fun close() = source.close()

    // ── Page access ──────────────────────────────────────────────────────

    private fun readPage(pageNumber: Int): ByteArray =
        source.readFully((pageNumber - 1L) * pageSize, pageSize)

    /** Page 1 carries the 100-byte file header in front of its b-tree page. */
    private fun headerOffset(pageNumber: Int): Int = if (pageNumber == 1) 100 else 0

    private class PageHeader(
        val type: Int,
        val numCells: Int,
        val cellPointerBase: Int,
        /** Interior pages: page for keys greater than every cell key; else 0. */
        val rightChild: Int,
    )

    private fun pageHeader(page: ByteArray, pageNumber: Int): PageHeader {
        val h = headerOffset(pageNumber)
        val type = page[h].toInt() and 0xFF
        val interior = type == TYPE_INTERIOR_INDEX || type == TYPE_INTERIOR_TABLE
        val numCells = readU16(page, h + 3)
        val rightChild = if (interior) readU32(page, h + 8).toInt() else 0
        val cellPointerBase = h + if (interior) 12 else 8
        return PageHeader(type, numCells, cellPointerBase, rightChild)
    }

    private fun cellOffset(page: ByteArray, hdr: PageHeader, i: Int): Int =
        readU16(page, hdr.cellPointerBase + 2 * i)

    // ── Queries ──────────────────────────────────────────────────────────

    /** Visits every row of the table rooted at [rootPage], key (rowid) ascending. */
    fun walkTable(rootPage: Int, visit: (rowid: Long, payload: ByteArray) -> Unit) {
        val page = readPage(rootPage)
        val hdr = pageHeader(page, rootPage)
        when (hdr.type) {
            TYPE_LEAF_TABLE -> for (i in 0 until hdr.numCells) {
                val pos = intArrayOf(cellOffset(page, hdr, i))
                val payloadLen = varint(page, pos).toInt()
                val rowid = varint(page, pos)
                visit(rowid, readPayload(page, pos[0], payloadLen, tableLeaf = true))
            }
            TYPE_INTERIOR_TABLE -> {
                for (i in 0 until hdr.numCells) {
                    walkTable(readU32(page, cellOffset(page, hdr, i)).toInt(), visit)
                }
                walkTable(hdr.rightChild, visit)
            }
            else -> error("Not a table b-tree page: type=${hdr.type} page=$rootPage")
        }
    }

    /**
     * Visits every key payload of the index rooted at [rootPage], ascending.
     * Leaf keys are visited in order; interior cell keys (which themselves sort
     * between their left subtree and the next) are visited in place.
     */
    fun walkIndex(rootPage: Int, visit: (payload: ByteArray) -> Unit) {
        val page = readPage(rootPage)
        val hdr = pageHeader(page, rootPage)
        when (hdr.type) {
            TYPE_LEAF_INDEX -> for (i in 0 until hdr.numCells) {
                visit(readIndexCellPayload(page, cellOffset(page, hdr, i), interior = false))
            }
            TYPE_INTERIOR_INDEX -> {
                for (i in 0 until hdr.numCells) {
                    val off = cellOffset(page, hdr, i)
                    walkIndex(readU32(page, off).toInt(), visit)
                    visit(readIndexCellPayload(page, off, interior = true))
                }
                walkIndex(hdr.rightChild, visit)
            }
            else -> error("Not an index b-tree page: type=${hdr.type} page=$rootPage")
        }
    }

    /**
     * Rowid → full payload for a point lookup in the table rooted at
     * [rootPage], descending the interior separators. Null when no row with
     * that rowid exists or a page is not a table b-tree page.
     */
    fun findTableRow(rootPage: Int, targetRowid: Long): ByteArray? {
        var pageNumber = rootPage
        while (true) {
            val page = readPage(pageNumber)
            val hdr = pageHeader(page, pageNumber)
            when (hdr.type) {
                TYPE_INTERIOR_TABLE -> {
                    // Cell = (left child u32, key rowid): target ≤ key lives in
                    // that child's subtree; otherwise try the next cell, finally
                    // the right child.
                    var next = hdr.rightChild
                    for (i in 0 until hdr.numCells) {
                        val off = cellOffset(page, hdr, i)
                        val child = readU32(page, off).toInt()
                        val keyPos = intArrayOf(off + 4)
                        val key = varint(page, keyPos)
                        if (targetRowid <= key) {
                            next = child
                            break
                        }
                    }
                    pageNumber = next
                }
                TYPE_LEAF_TABLE -> {
                    for (i in 0 until hdr.numCells) {
                        val pos = intArrayOf(cellOffset(page, hdr, i))
                        val payloadLen = varint(page, pos).toInt()
                        val rowid = varint(page, pos)
                        if (rowid == targetRowid) {
                            return readPayload(page, pos[0], payloadLen, tableLeaf = true)
                        }
                        // rowids sort strictly ascending within a page: keep going.
                    }
                    return null
                }
                else -> return null
            }
        }
    }

    private fun readIndexCellPayload(page: ByteArray, cellOff: Int, interior: Boolean): ByteArray {
        val pos = intArrayOf(cellOff)
        if (interior) pos[0] += 4 // left child pointer precedes the payload length
        val payloadLen = varint(page, pos).toInt()
        return readPayload(page, pos[0], payloadLen, tableLeaf = false)
    }

    /**
     * Reassembles a cell payload, following the overflow chain when it spills
     * past the in-page portion ([usableSize] math per the SQLite file format).
     */
    private fun readPayload(firstPage: ByteArray, start: Int, payloadLen: Int, tableLeaf: Boolean): ByteArray {
        val maxLocal = if (tableLeaf) usableSize - 35 else (usableSize - 12) * 64 / 255 - 23
        if (payloadLen <= maxLocal) {
            return firstPage.copyOfRange(start, start + payloadLen)
        }
        val minLocal = (usableSize - 12) * 32 / 255 - 23
        val k = minLocal + (payloadLen - minLocal) % (usableSize - 4)
        val local = if (k <= maxLocal) k else minLocal
        val out = ByteArray(payloadLen)
        firstPage.copyInto(out, 0, start, start + local)
        var written = local
        var overflowPage = readU32(firstPage, start + local).toInt()
        while (overflowPage != 0 && written < payloadLen) {
            val page = readPage(overflowPage)
            overflowPage = readU32(page, 0).toInt()
            val chunk = minOf(usableSize - 4, payloadLen - written)
            page.copyInto(out, written, 4, 4 + chunk)
            written += chunk
        }
        check(written == payloadLen) { "Truncated overflow payload: $written of $payloadLen" }
        return out
    }

    // ── Record decoding (SQLite record format) ───────────────────────────

    /**
     * Decodes the first [limit] columns of a record payload. The result holds
     * at most as many entries as the record has columns.
     */
    fun decodeColumns(payload: ByteArray, limit: Int): Array<Any?> {
        val pos = intArrayOf(0)
        val headerLen = varint(payload, pos).toInt()
        val serials = ArrayList<Long>()
        while (pos[0] < headerLen) serials.add(varint(payload, pos))
        val n = minOf(limit, serials.size)
        val out = arrayOfNulls<Any>(n)
        var dataPos = headerLen
        for (i in 0 until minOf(serials.size, n)) {
            val st = serials[i]
            out[i] = decodeValue(payload, dataPos, st)
            dataPos += serialSize(st)
        }
        return out
    }

    private fun serialSize(st: Long): Int = when {
        st == 0L || st == 8L || st == 9L -> 0
        st in 1L..4L -> st.toInt()
        st == 5L -> 6
        st == 6L || st == 7L -> 8
        st >= 12L -> if (st % 2 == 0L) {
            ((st - 12) / 2).toInt() // blob
        } else {
            ((st - 13) / 2).toInt() // text
        }
        else -> 0 // 10, 11: reserved
    }

    private fun decodeValue(b: ByteArray, off: Int, st: Long): Any? = when {
        st == 0L -> null
        st in 1L..6L -> decodeSignedInt(b, off, serialSize(st))
        st == 7L -> Double.fromBits(decodeSignedInt(b, off, 8))
        st == 8L -> 0L
        st == 9L -> 1L
        st >= 12L && st % 2 == 0L -> b.copyOfRange(off, off + ((st - 12) / 2).toInt())
        st >= 13L -> b.copyOfRange(off, off + ((st - 13) / 2).toInt()).decodeToString()
        else -> null
    }

    private fun decodeSignedInt(b: ByteArray, off: Int, len: Int): Long {
        var v = 0L
        for (i in 0 until len) v = (v shl 8) or (b[off + i].toLong() and 0xFF)
        // Sign-extend from `len` bytes.
        val shift = 64 - len * 8
        return if (shift == 0) v else (v shl shift) shr shift
    }

    // ── Byte helpers ─────────────────────────────────────────────────────

    private fun readU16(b: ByteArray, p: Int): Int =
        ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)

    private fun readU32(b: ByteArray, p: Int): Long =
        ((b[p].toLong() and 0xFF) shl 24) or ((b[p + 1].toLong() and 0xFF) shl 16) or
            ((b[p + 2].toLong() and 0xFF) shl 8) or (b[p + 3].toLong() and 0xFF)

    /** SQLite varint: up to 9 bytes, big-endian 7 bits each; a 9th byte is whole. */
    private fun varint(b: ByteArray, pos: IntArray): Long {
        var result = 0L
        repeat(8) {
            val c = b[pos[0]].toInt() and 0xFF
            pos[0]++
            result = (result shl 7) or (c and 0x7F).toLong()
            if ((c and 0x80) == 0) return result
        }
        val c = b[pos[0]].toInt() and 0xFF
        pos[0]++
        return (result shl 8) or c.toLong()
    }

    private companion object {
        const val TYPE_INTERIOR_INDEX = 0x02
        const val TYPE_INTERIOR_TABLE = 0x05
        const val TYPE_LEAF_INDEX = 0x0A
        const val TYPE_LEAF_TABLE = 0x0D
    }
}
