package de.zalrarix.mpmappane.maps.internal

import io.ktor.client.plugins.cache.storage.CacheStorage
import io.ktor.client.plugins.cache.storage.CachedResponseData
import io.ktor.http.Url
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [CacheStorage] with a hard upper bound on total byte size.
 *
 * Entries are dropped in least-recently-used order as soon as the
 * cumulative body size exceeds the configured budget. Single entries
 * larger than the budget are silently ignored by [store].
 *
 * Thread-safe via a [Mutex].
 */
internal class BoundedInMemoryCacheStorage(
    private val maxSizeBytes: Long,
) : CacheStorage {

    private val mutex = Mutex()
    /**
     * Insertion order doubles as recency order: the head is least recently used, and re-inserting
     * a key moves it to the tail.
     */
    private val entries = LinkedHashMap<Url, MutableSet<CachedResponseData>>()
    private var sizeBytes: Long = 0L

    override suspend fun store(url: Url, data: CachedResponseData) {
        val entryBytes = data.body.size.toLong()
        if (entryBytes > maxSizeBytes) return // too large to ever fit; bail

        mutex.withLock {
            val set = entries.getOrPut(url) { mutableSetOf() }
            // Replace an equal entry that is already cached.
            val duplicate = set.firstOrNull { it == data }
            if (duplicate != null) {
                set.remove(duplicate)
                sizeBytes -= duplicate.body.size.toLong()
            }
            set.add(data)
            sizeBytes += entryBytes
            // Bump URL to MRU position.
            entries.remove(url)
            entries[url] = set
            evictLeastRecentlyUsed()
        }
    }

    override suspend fun find(url: Url, varyKeys: Map<String, String>): CachedResponseData? =
        mutex.withLock {
            // Removing and re-inserting marks the URL as recently used, even when no variant
            // matches.
            val set = entries.remove(url) ?: return@withLock null
            entries[url] = set
            set.firstOrNull { data -> varyKeys.all { (k, v) -> data.varyKeys[k] == v } }
        }

    override suspend fun findAll(url: Url): Set<CachedResponseData> = mutex.withLock {
        entries[url]?.toSet().orEmpty()
    }

    override suspend fun remove(url: Url, varyKeys: Map<String, String>) {
        mutex.withLock {
            val set = entries[url] ?: return@withLock
            // Unlike find, this needs an exact vary-key match, same size included. Filtering first
            // avoids changing the set while iterating it.
            val removed = set.filter { data ->
                varyKeys.size == data.varyKeys.size &&
                    varyKeys.all { (k, v) -> data.varyKeys[k] == v }
            }
            removed.forEach { entry ->
                set.remove(entry)
                sizeBytes -= entry.body.size.toLong()
            }
            // An empty set would otherwise keep its slot in the recency order.
            if (set.isEmpty()) entries.remove(url)
        }
    }

    override suspend fun removeAll(url: Url) {
        mutex.withLock {
            val set = entries.remove(url) ?: return@withLock
            set.forEach { sizeBytes -= it.body.size.toLong() }
        }
    }

    /** Externally-driven wipe. */
    suspend fun clear() {
        mutex.withLock {
            entries.clear()
            sizeBytes = 0L
        }
    }

    private fun evictLeastRecentlyUsed() {
        val iter = entries.iterator()
        while (sizeBytes > maxSizeBytes && iter.hasNext()) {
            val (_, set) = iter.next()
            // A URL is evicted with all its variants at once. Example: budget 100, URL A holds 60,
            // then storing 50 under B gives 110, so A is dropped, leaving 50.
            sizeBytes -= set.sumOf { it.body.size.toLong() }
            iter.remove()
        }
    }
}
