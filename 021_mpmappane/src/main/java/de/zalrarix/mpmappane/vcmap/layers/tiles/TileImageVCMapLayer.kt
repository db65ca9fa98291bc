/*
 * A tile layer that draws each tile image into the display quadrilateral given by its four
 * corners. render stores the draw scope and then runs the inherited placeTileImages, which calls
 * back into placeTileImage using that stored scope. With compatible projections, one affine map
 * built from three corners places the whole tile. Otherwise the tile is drawn twice, as two
 * triangles, each with its own affine map and clip path, so all four corners are matched.
 */
package de.zalrarix.mpmappane.vcmap.layers.tiles

import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.tiles.MapTileDataManager
import de.zalrarix.mpmappane.vmap.layers.tiles.TileImageVMapLayer
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.AffineTransformationBuilder
import org.locationtech.jts.geom.util.transformation

open class TileImageVCMapLayer(
    id: String,
    mapTileDataManager: MapTileDataManager,
    ramTileImageCache: RamTileImageCache<VCImage>,
    override val graphics: VCGraphics,
    tileImagePostProcessor: TileImagePostProcessor? = null
    ) : TileImageVMapLayer<VCImage>(id, mapTileDataManager, ramTileImageCache, tileImagePostProcessor), VCMapLayer {

    /**
     * Set only by render; if placeTileImage runs before the first render, reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapDrawScope: VCDrawScope

    override fun render(mapDrawScope: VCDrawScope) {
        this.mapDrawScope = mapDrawScope
        placeTileImages()
    }

    override fun imageFromBytes(tileData: ByteArray): VCImage {
        return graphics.imageFromBytes(tileData)
    }

    override fun placeTileImage(image: VCImage, targetTileBoundary: List<RasterCoordinate>) {
        // Reads the corners as lower-left, upper-left, upper-right, lower-right, so the list needs
        // at least four entries.
        val dll = targetTileBoundary[0]
        val dul = targetTileBoundary[1]
        val dur = targetTileBoundary[2]
        val dlr = targetTileBoundary[3]

        // The source points sit 0.08 pixel inside the image edges. Because these inset points are
        // mapped onto the target corners, the real image edges fall slightly outside them, so
        // neighbouring tiles overlap a little. For a 256-pixel tile, s0 is (0.08, 255.92).
        val eps = 0.08

        // Source-Points = Tile ...
        val s0 = Coordinate(0.0 + eps, ((image.height) - eps))
        val s1 = Coordinate(0.0 + eps, 0.0 + eps)
        val s2 = Coordinate(image.width - eps, 0.0 + eps)

        // Source-Points -> Target-Points ...
        val t0 = dll.toCoordinate()
        // Image y grows downward, so s0 (bottom-left) pairs with dll, s1 (top-left) with dul and
        // s2 (top-right) with dur.
        val t1 = dul.toCoordinate()
        val t2 = dur.toCoordinate()

        // 1. erster Teil ...
        var mtxAffineSrcToTarget: AffineTransformation = AffineTransformationBuilder(
            s0, s1, s2, t0, t1, t2
        ).transformation!!

        // Three point pairs fix the affine map, so dlr is only met exactly when the four display
        // corners form a parallelogram.
        if(this.mappingInfo.hasCompatibleProjections()){
            mapDrawScope.withTransformation(mtxAffineSrcToTarget){
                mapDrawScope.drawImage(image, opacity.toDouble())
            }
        }
        else{
            // Inkompatible Projektionen: Tile in zwei Dreiecken mit je eigener Transformation und Clip zeichnen ...
            val clipPath1 = graphics.path()
            // Triangle bottom-left, top-left, top-right, in image pixel coordinates, the same
            // space as s0, s1 and s2, so it covers only the half whose map is exact.
            clipPath1.moveTo(0.0, image.height.toDouble())
            clipPath1.lineTo(0.0, 0.0)
            clipPath1.lineTo(image.width.toDouble(), 0.0)
            clipPath1.close()

            mapDrawScope.withTransformation(mtxAffineSrcToTarget){
                mapDrawScope.withClipPath(clipPath1){
                    mapDrawScope.drawImage(image, opacity.toDouble())
                }
            }

            //2. zweiter TEil ...
            val s3 = Coordinate(image.width - eps, image.height - eps)

            val t3 = dlr.toCoordinate()
            // The second triangle uses s0, s3 and s2, mapped onto dll, dlr and dur. It shares the
            // s0–s2 diagonal with the first, so the two halves meet along the line from lower-left
            // to upper-right.
            mtxAffineSrcToTarget = AffineTransformationBuilder(
                s0, s3, s2, t0, t3, t2
            ).transformation!!

            // The other half, bottom-left, bottom-right, top-right, so together with clipPath1 it
            // covers the tile once.
            val clipPath2 = graphics.path()
            clipPath2.moveTo(0.0, image.height.toDouble())
            clipPath2.lineTo(image.width.toDouble(), image.height.toDouble())
            clipPath2.lineTo(image.width.toDouble(), 0.0)
            clipPath2.close()

            mapDrawScope.withTransformation(mtxAffineSrcToTarget){
                mapDrawScope.withClipPath(clipPath2){
                    mapDrawScope.drawImage(image, opacity.toDouble())
                }
            }
        }
    }

    private fun RasterCoordinate.toCoordinate(): Coordinate{
        return Coordinate(x, y)
    }

    /**
     * Builds a new codec for each image, tied to this layer's graphics.
     */
    override fun getTileImageCodec(image: VCImage): TileImageCodec<VCImage> {
        return VCTileImageCodec(image, graphics)
    }

}
