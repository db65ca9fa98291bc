/*
 * A tile texture holding one image, drawn by chaining an image-to-world affine transform with the
 * viewport's world-to-display transform. The init block passes the mapping info to setMapping, and
 * apply rebuilds imageToWorld from a projected origin and extent.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.gis.raster.Viewport
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.core.layers.tiles.AbstractRectangularImageTileTextureView
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCImage
import org.locationtech.jts.geom.util.AffineTransformation

class ImageBitmapTileTextureView(
    tileID: TileID,
    mappingInfo: MappingInfo,
    val image: VCImage
) : AbstractRectangularImageTileTextureView(tileID), VCTileTextureView {

    /** Image pixels to projected map coordinates; image rows run from north to south. */
    private var imageToWorld = AffineTransformation()

    init {
        setMapping(mappingInfo)
    }

    override fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double) {
        // Example: a 256×256 image with x0 = 1000, y0 = 2000 and a 512×512 extent gives scale 2
        // and −2 and a y offset of 2512. Pixel (0,0) lands at (1000, 2512), the north-west corner,
        // and pixel (256,256) lands at (1512, 2000).
        imageToWorld = AffineTransformation(
            prjWidth / image.width, 0.0, x0,
            0.0, -prjHeight / image.height, y0 + prjHeight
        )
    }

    override fun render(mapDrawScope: VCDrawScope, viewport: Viewport, globalAlpha: Double) {
        // composeBefore changes its receiver, which is built fresh here.
        val imageToDisplay = AffineTransformation(viewport.worldToDisplayTransformMatrixEntries).composeBefore(imageToWorld)
        // The image is drawn at its own pixel size; the combined transform alone places and scales
        // it on screen.
        mapDrawScope.withTransformation(imageToDisplay) {
            it.drawImage(image, globalAlpha)
        }
    }

}
