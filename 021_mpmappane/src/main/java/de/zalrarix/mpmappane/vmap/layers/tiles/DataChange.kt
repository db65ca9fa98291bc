package de.zalrarix.mpmappane.vmap.layers.tiles

/**
 * What changed in a tile data manager's data: NEW means the tile source was replaced, so tiles
 * held so far are stale.
 */
enum class DataChange {
    NEW
}
