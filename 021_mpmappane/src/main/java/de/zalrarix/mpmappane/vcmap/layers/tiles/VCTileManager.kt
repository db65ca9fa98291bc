/*
 * A tile manager that turns downloaded tile bytes into images through the supplied graphics. Only
 * PNG and JPEG content is decoded; vector tiles and any other format give null. Codecs for
 * post-processing are built from the same graphics.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.AbstractTileManager
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage

class VCTileManager(
    tileSource: MapTileSource,
    mapTileDataProviderFactory: MapTileDataProviderFactory,
    textureViewManager: VCTileTextureViewManager,
    gf: GeometryFactoryExt,
    val graphics: VCGraphics
) : AbstractTileManager<VCImage>(tileSource, mapTileDataProviderFactory, textureViewManager, gf) {

    override fun doCreateImage(
        tileContentBytes: ByteArray,
        tileSize: Int,
        format: String
    ): VCImage? {
        // Exact, case-sensitive string match: a format such as "image/PNG" or one with parameters
        // falls through to null.
        if(format == "image/png" ||
            format == "image/jpeg"
        ){
            return graphics.imageFromBytes(tileContentBytes)
        }
        else if(format == "application/vnd.mapbox-vector-tile"){
            // Vector tiles are not rendered here and give null, the same as an unknown format.
            return null
        }
        else{
            return null
        }
    }

    override fun getTileImageCodec(image: VCImage) : TileImageCodec<VCImage> {
        return VCTileImageCodec(image, graphics)
    }

}
