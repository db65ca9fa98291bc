package de.zalrarix.mpmappane.core.layers.tiles.internal.caches

import de.zalrarix.gis.tiles.TileID

/**
 * Keeps up to [maxTileCount] tile images in memory. When full, the tile used least recently is
 * dropped. Safe to use from several threads: tile data arrives off the drawing thread.
 */
class RamTileImageCache<I>(val maxTileCount: Int = 512) {

    private val images = object : LinkedHashMap<TileID, I>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<TileID, I>?): Boolean = size > maxTileCount
    }

    @Synchronized
    fun contains(tileID: TileID): Boolean = images.containsKey(tileID)

    /** Null when the tile is not held; a hit counts as a use. */
    @Synchronized
    fun get(tileID: TileID): I? = images[tileID]

    @Synchronized
    fun put(tileID: TileID, image: I) {
        images[tileID] = image
    }

    @Synchronized
    fun clear() {
        images.clear()
    }

    @get:Synchronized
    val size: Int get() = images.size
}
