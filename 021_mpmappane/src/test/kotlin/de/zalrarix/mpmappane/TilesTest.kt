/*
 * Tests tile rendering in the map pane with providers that answer within the request call. A
 * TileImageVCMapLayer over TestDataManager is rendered twice through a VCMapPane. The test checks
 * that tiles are requested once, post-processed and cached, and drawn at their tile bounds, and
 * that a NEW data change then empties the cache. Separate tests check the least-recently-used
 * eviction of RamTileImageCache. They also check that VCTileManager with a double-buffered
 * VCTileTextureViewManager replaces the views of one zoom level with the next, even when the next
 * level has no data.
 */
package de.zalrarix.mpmappane

import de.zalrarix.gis.GIS
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.layers.tiles.TileImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.tiles.VCTileManager
import de.zalrarix.mpmappane.vcmap.layers.tiles.VCTileTextureViewManager
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.tiles.DataChange
import de.zalrarix.mpmappane.vmap.layers.tiles.MapTileDataManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Used as the bound on both axes, so the scheme covers a square centred on the origin.
 */
private const val HALF = 20037508.342789244
private val mercator: Projection = GIS.projectionFactory.createProjection("WGS84-PseudoMercator")
private val webScheme = TileScheme(-HALF, HALF, -HALF, HALF, 1, 1, 0, 18, false)

/** Serves every tile at once as a 256 x 256 test image, or no data where [noData], and counts the tiles asked for. */
private class TestProvider : MapTileDataProvider {
    // A list, not a set, so a tile asked for twice is counted twice; the first test relies on this
    // to show cached tiles are not fetched again.
    val requested = mutableListOf<TileID>()
    var noData: (TileID) -> Boolean = { false }
    override val format = "image/png"
    override val nominalTileSize = 256
    override val intRenderScale = 1
    override val minZoom = 0
    override val maxZoom = 18
    override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) {
        requested += tileIDs
        // Each tile is answered before the call returns. The bytes "256x256" become a 256 x 256
        // image through TestGraphics.imageFromBytes, and a tile picked by noData gets null.
        tileIDs.forEach { receiver.accept(it, requestID, if (noData(it)) null else "256x256".toByteArray()) }
    }
    override fun dispose() {}
}

private class TestDataManager(val provider: TestProvider) : MapTileDataManager {
    override fun getTileProjection() = mercator
    override fun getTileScheme() = webScheme
    override val defaultTileSchemeSettings = TileSchemeSettings(webScheme, mercator, 256, 256)
    override fun getNominalTileSize() = 256
    override fun getIntRenderScale() = 1
    override fun getLevelSwitchFactor() = 1.0
    override fun getMinZoom() = 0
    override fun getMaxZoom() = 18
    override fun getAttribution() = ""
    override fun getTileDataFormat() = "image/png"
    /**
     * The first test calls this with !!, so it relies on the layer installing a handler here once
     * added to the pane.
     */
    override var onDataChanged: ((DataChange) -> Unit)? = null
    override fun requestTileData(receiver: MapTileDataReceiver, requestID: Long, tileIDs: Set<TileID>) =
        provider.requestTileData(receiver, requestID, tileIDs)
    override fun setRenderScale(renderScale: Double) {}
    override fun dispose() {}
}

/**
 * Each with* call returns this same instance, and hasSameConfig compares by identity.
 */
private class TestSource : MapTileSource {
    override val format = "image/png"
    override val id = "test"
    override val themes = emptyList<String>()
    override val nominalTileSize = 256
    override val attribution = ""
    override val tileScheme = webScheme
    override val tileProjection = mercator
    override val intRenderScale = 1
    override val levelSwitchFactor = 1.0
    override val theme = ""
    override fun getLocalTileUri(tileID: TileID) = ""
    override val properties = emptyMap<String, String>()
    override fun hasSameConfig(other: MapTileSource) = other === this
    override fun withRenderScale(renderScale: Double) = this
    override fun withLevelSwitchFactor(levelSwitchFactor: Double) = this
    override fun withTheme(theme: String) = this
    override fun withAccessToken(accessToken: String) = this
    override fun withProperty(key: String, value: String) = this
    override fun withProperties(properties: Map<String, String>) = this
}

class TilesTest {
    private val location = GIS.ellipsoidFactory.WGS84.createGeoCoordinate(13.4, 52.5)

    @Test
    fun `a tile layer requests the covered tiles once, caches them and draws each on its tile`() {
        val provider = TestProvider()
        val dataManager = TestDataManager(provider)
        val cache = RamTileImageCache<VCImage>()
        // The post-processor turns every tile white before it is cached.
        val layer = TileImageVCMapLayer("tiles", dataManager, cache, TestGraphics) { codec, _, _ ->
            codec.setArgbPixels(IntArray(codec.width * codec.height) { -1 })
        }
        val pane = VCMapPane(location, 2_000_000.0)
        pane.addLayer("tiles", layer)
        var redraws = 0
        // Counts redraw requests; at least one is expected once tiles arrive.
        layer.onRedrawRequested = { redraws++ }

        val scope = RecordingDrawScope()
        pane.renderCanvas(scope, pane.mapState.value, pane.mapContentState.value, 96.0, 800.0, 600.0)
        val tiles = provider.requested.toList()
        // All requested tiles share one zoom level, and each is already cached after one render
        // because TestProvider answers synchronously.
        assertTrue(tiles.isNotEmpty() && tiles.all { it.z == tiles[0].z && cache.contains(it) })
        // TestGraphics creates images with zero pixels, so a -1 here shows the cached image is the
        // post-processed one.
        assertEquals(-1, cache.get(tiles[0])!!.buffer[0])
        assertTrue(redraws > 0)

        val scope2 = RecordingDrawScope()
        pane.renderCanvas(scope2, pane.mapState.value, pane.mapContentState.value, 96.0, 800.0, 600.0)
        // The second render finds every tile in the cache, so the request list keeps its length.
        assertEquals(tiles.size, provider.requested.size, "cached tiles are not asked for again")
        // One image is drawn per requested tile.
        assertEquals(tiles.size, scope2.drawn.count { it.what == "image" })
        // The lower-left corner of a tile image lands on its tile's lower-left corner.
        val viewport = pane.mapState.value.viewport
        // The tile bounds are worked out independently of the layer, from a fresh
        // TileSchemeSettings, and then mapped to display coordinates.
        val bounds = TileSchemeSettings(webScheme, mercator, 256, 256).getTileBounds(tiles[0])
        val expected = viewport.toDisplayCoordinate(mercator.createProjectedCoordinate(bounds.minX, bounds.minY))
        val corner = scope2.drawn.first { it.what == "image" }.points[0]
        // Allows half a pixel of rounding.
        assertEquals(expected.x, corner.x, 0.5)
        assertEquals(expected.y, corner.y, 0.5)

        // Fires the handler the layer installed; a NEW change must clear the cached tiles.
        dataManager.onDataChanged!!(DataChange.NEW)
        assertFalse(cache.contains(tiles[0]))
    }

    @Test
    fun `the cache drops the tile used least recently`() {
        // Capacity 2. After a, b, then get(a), b is the least recently used, so putting c evicts b
        // and keeps a.
        val cache = RamTileImageCache<String>(2)
        cache.put(TileID(1, 0, 0), "a")
        cache.put(TileID(1, 1, 0), "b")
        cache.get(TileID(1, 0, 0))
        cache.put(TileID(1, 1, 1), "c")
        assertEquals("a", cache.get(TileID(1, 0, 0)))
        assertNull(cache.get(TileID(1, 1, 0)))
    }

    @Test
    fun `the tile manager keeps the views of the tiles in view, double buffered over a zoom change`() {
        val provider = TestProvider()
        val views = VCTileTextureViewManager(useDoubleBuffer = true)
        val factory = object : MapTileDataProviderFactory {
            override fun getMapTileDataProvider(tileSource: MapTileSource) = provider
        }
        val manager = VCTileManager(TestSource(), factory, views, GeometryFactoryExt(), TestGraphics)
        val pane = VCMapPane(location, 2_000_000.0)
        // This test never calls renderCanvas, so the 800 x 600 display size is set on the pane
        // directly.
        pane.setDisplayBounds(GIS.viewportFactory.createRasterBounds(0.0, 0.0, 800.0, 600.0))

        manager.update(pane.mapState.value.viewport)
        val first = provider.requested.toSet()
        assertTrue(first.isNotEmpty() && first.all { views.contains(it) })
        pane.zoomIn()
        pane.zoomIn()
        manager.update(pane.mapState.value.viewport)
        // Only the tiles requested for the new level, after the two zoom steps.
        val second = provider.requested.toSet() - first
        // The new level's views are present and all views of the old level are gone.
        assertTrue(second.isNotEmpty() && second.all { views.contains(it) } && first.none { views.contains(it) })

        val scope = RecordingDrawScope()
        views.render(scope, pane.mapState.value.viewport, 1.0)
        // Rendering draws only the current level's views, one image each.
        assertEquals(second.size, scope.drawn.count { it.what == "image" })

        // a level the source has no data for still drops the views of the level left
        provider.noData = { it.z > second.first().z }
        pane.zoomIn()
        pane.zoomIn()
        manager.update(pane.mapState.value.viewport)
        // TestProvider answers null for every tile above the level in view, yet the views of that
        // level are still dropped.
        assertTrue(second.none { views.contains(it) })
    }
}
