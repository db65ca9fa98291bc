package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.tiles.TileID

/**
 * Holds the tile views shown on a map, one per tile ID. Subclasses hand the views to their
 * platform through [doAdd], [doRemove] and [doClear].
 *
 * With [useDoubleBuffer], views that are no longer wanted (e.g. of the zoom level left) stay until
 * every wanted tile has its own view or is [missing][markMissing], so the map shows no gaps while
 * the new tiles load.
 */
abstract class AbstractTileTextureViewManager<T : TileTextureView>(val useDoubleBuffer: Boolean) {

    private val views = LinkedHashMap<TileID, T>()
    private var wanted: Set<TileID> = emptySet()

    /** The mapping new views are placed by; set by the tile manager before views are added. */
    var mappingInfo: MappingInfo? = null
        private set

    protected abstract fun doAdd(textureView: T)

    protected abstract fun doRemove(textureView: T?)

    protected abstract fun doClear()

    /** Creates the view for a tile image; [mappingInfo] is set when this is called. */
    abstract fun createTextureView(tileID: TileID, image: Any): T

    @Synchronized
    fun setMapping(mappingInfo: MappingInfo) {
        this.mappingInfo = mappingInfo
        views.values.forEach { it.setMapping(mappingInfo) }
    }

    @Synchronized
    fun contains(tileID: TileID): Boolean = views.containsKey(tileID)

    /** Adds or replaces the view of [tileID]. */
    @Synchronized
    fun add(tileID: TileID, image: Any) {
        val textureView = createTextureView(tileID, image)
        doRemove(views.put(tileID, textureView))
        doAdd(textureView)
        dropUnwanted()
    }

    /** Only the views of [tileIDs] are wanted from now on; the others go (at once, or with double buffering once the wanted ones are all there). */
    @Synchronized
    fun retainOnly(tileIDs: Set<TileID>) {
        wanted = tileIDs
        dropUnwanted()
    }

    /** [tileID] gets no view, as its data is missing or can't be shown: double buffering no longer waits for it. */
    @Synchronized
    fun markMissing(tileID: TileID) {
        wanted = wanted - tileID
        dropUnwanted()
    }

    @Synchronized
    fun clear() {
        views.clear()
        wanted = emptySet()
        doClear()
    }

    private fun dropUnwanted() {
        if (useDoubleBuffer && !views.keys.containsAll(wanted)) return
        val unwanted = views.keys.filter { it !in wanted }
        for (tileID in unwanted) {
            doRemove(views.remove(tileID))
        }
    }
}
