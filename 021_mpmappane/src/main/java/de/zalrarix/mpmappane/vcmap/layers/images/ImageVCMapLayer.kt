/*
 * Draws raster images on the map by mapping each image's pixel corners onto display coordinates
 * with affine transforms. It can also cut a circular hole around a chosen geographic point, so the
 * image is left out there. The pointer handler set in init toggles, drags and resizes the hole,
 * and each change requests a redraw. render stores the draw scope and turns the hole into display
 * points before placeImages calls placeImage for each image.
 */
package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapEventHandler
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.AffineTransformationBuilder
import org.locationtech.jts.geom.util.inverse
import org.locationtech.jts.geom.util.transformation
import kotlin.math.sqrt

/**
 * Zeigt ein Rasterbild auf beliebigen Geokoordinaten als Karten-Layer an.
 */
open class ImageVCMapLayer(id: String, override val graphics: VCGraphics) : ImageVMapLayer<VCImage>(id),
    VCMapLayer {

    /**
     * Used only to turn the lon/lat passed to setHoleAt into the hole centre.
     */
    private val WGS84 = GIS.ellipsoidFactory.WGS84

    /**
     * Allowed radius range for setHoleRadius; values outside it are ignored, not clamped.
     */
    private val minHoleRadiusMeters = 10.0
    private val maxHoleRadiusMeters = 500.0
    private val defaultHoleRadiusMeters = 100.0


    private var geoHoleCenter: GeoCoordinate? = null
    private var holeRadiusMeters: Double = defaultHoleRadiusMeters
    /**
     * Set by render; placeImage and its helpers read it, so calling them before render throws an
     * uninitialized-property exception.
     */
    private lateinit var mapDrawScope: VCDrawScope
    /**
     * Hole centre, and a point offset from it by the radius along projected x, both in display
     * coordinates; prepareHole recomputes them on each render and sets them to null when there is
     * no hole.
     */
    private var dispHoleCenter: RasterCoordinate? = null
    private var dispHoleOffsetCenter: RasterCoordinate? = null

    init {
        eventHandler = (object : AbstractVMapEventHandler() {

            // Action toggles the hole: it removes an existing one, otherwise it places one at the
            // pointer's geographic location.
            override fun action(location: CoordinateTriple): Boolean {
                if (isShowingHole()) {
                    removeHole()
                } else {
                    setHoleAt(location.location.lonDeg, location.location.latDeg)
                }
                return false
            }

            override fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean {
                // Only moves that happen inside the hole drag it and return true; other moves
                // return false.
                return if (isInsideHole(location)) {
                    setHoleAt(location.location.lonDeg, location.location.latDeg)
                    true
                } else {
                    false
                }
            }

            override fun scale(location: CoordinateTriple, factor: Double): Boolean {
                // Multiplies the current radius. For example, 400 m with factor 1.5 gives 600 m,
                // which is above the maximum, so the radius stays 400.
                return if (isInsideHole(location)) {
                    setHoleRadius(holeRadiusMeters * factor)
                    true
                } else {
                    false
                }
            }

            fun isInsideHole(location: CoordinateTriple): Boolean {
                // Compares the planar distance between pointer and hole centre in projected
                // coordinates with the radius; the result is false when there is no hole.
                return geoHoleCenter?.let { hc ->
                    val projHoleCenter = mapState.viewport.projection.toProjectedCoordinate(hc)
                    val dx = location.projectedLocation.x - projHoleCenter.x
                    val dy = location.projectedLocation.y - projHoleCenter.y
                    val distance = sqrt(dx * dx + dy * dy)
                    distance <= holeRadiusMeters
                } ?: false
            }
        })
    }

    fun isShowingHole(): Boolean {
        return geoHoleCenter != null
    }

    fun setHoleAt(lonDeg: Double, latDeg: Double) {
        geoHoleCenter = WGS84.createGeoCoordinate(lonDeg, latDeg)
        onRedrawRequested?.invoke()
    }

    fun removeHole() {
        geoHoleCenter = null
        onRedrawRequested?.invoke()
    }

    fun setHoleRadius(radiusMeters: Double) {
        // Out-of-range values leave the radius unchanged and request no redraw.
        if (minHoleRadiusMeters <= radiusMeters && radiusMeters <= maxHoleRadiusMeters) {
            holeRadiusMeters = radiusMeters
            onRedrawRequested?.invoke()
        }
    }

    override fun render(mapDrawScope: VCDrawScope) {
        this.mapDrawScope = mapDrawScope
        prepareHole()
        placeImages()
    }

    override fun imageFromBytes(imageBytes: ByteArray): VCImage {
        return graphics.imageFromBytes(imageBytes)
    }

    private fun prepareHole() {
        if (geoHoleCenter == null) {
            dispHoleCenter = null
            dispHoleOffsetCenter = null
        } else {
            val viewport = mapState.viewport
            val projection = viewport.projection
            val projHoleCenter = projection.toProjectedCoordinate(geoHoleCenter!!)
            // The display distance between this point and the centre gives the radius in display
            // units.
            val projHoleOffsetCenter =
                projection.createProjectedCoordinate(projHoleCenter.x + holeRadiusMeters, projHoleCenter.y)
            dispHoleCenter = viewport.toDisplayCoordinate(geoHoleCenter!!)
            dispHoleOffsetCenter = viewport.toDisplayCoordinate(projHoleOffsetCenter)
        }
    }

    override fun placeImage(
        image: VCImage,
        targetImageBoundary: List<RasterCoordinate>,
        hasCompatibleProjections: Boolean
    ) {
        // The boundary corners are read in the order lower-left, upper-left, upper-right,
        // lower-right.
        val dll = targetImageBoundary[0]
        val dul = targetImageBoundary[1]
        val dur = targetImageBoundary[2]
        val dlr = targetImageBoundary[3]

        // Source points are the image's lower-left, upper-left and upper-right pixel corners, each
        // moved inward by eps. For example, a 200x100 image gives (0.08, 99.92), (0.08, 0.08) and
        // (199.92, 0.08).
        val eps = 0.08
        val s0 = Coordinate(0.0 + eps, image.height.toDouble() - eps)
        val s1 = Coordinate(0.0 + eps, 0.0 + eps)
        val s2 = Coordinate(image.width.toDouble() - eps, 0.0 + eps)
        val t0 = dll.toCoordinate()
        val t1 = dul.toCoordinate()
        val t2 = dur.toCoordinate()
        // Three point pairs fix an affine transform, so here the lower-right target corner is
        // ignored and lands wherever the transform puts it.
        val sToT1 = AffineTransformationBuilder(s0, s1, s2, t0, t1, t2).transformation!!
        if (hasCompatibleProjections) {
            drawImageWithTransform(image, sToT1, holeClipPath = holeClipPathFor(image, sToT1))
        } else {
            // Otherwise the image is split along its diagonal from (0,height) to (width,0). This
            // upper-left triangle uses sToT1, and its clip is in pixel coordinates because it is
            // applied inside the transform.
            run {
                val clipPath1 = graphics.path()
                clipPath1.moveTo(0.0, image.height.toDouble())
                clipPath1.lineTo(image.width.toDouble(), 0.0)
                clipPath1.lineTo(0.0, 0.0)
                clipPath1.close()
                drawImageWithTransform(image, sToT1, clipPath1, holeClipPathFor(image, sToT1))
            }
            // The lower-right triangle gets its own transform from the lower-left, lower-right and
            // upper-right corners, so all four target corners are met.
            run {
                val s3 = Coordinate(image.width.toDouble() - eps, image.height.toDouble() - eps)
                val t3 = dlr.toCoordinate()
                val sToT2 = AffineTransformationBuilder(s0, s3, s2, t0, t3, t2).transformation!!
                val clipPath2 = graphics.path()
                clipPath2.moveTo(0.0, image.height.toDouble())
                clipPath2.lineTo(image.width.toDouble(), image.height.toDouble())
                clipPath2.lineTo(image.width.toDouble(), 0.0)
                clipPath2.close()
                drawImageWithTransform(image, sToT2, clipPath2, holeClipPathFor(image, sToT2))
            }
        }
    }

    private fun RasterCoordinate.toCoordinate() = Coordinate(this.x, this.y)


    private fun drawClippedToHole(holeClipPath: VCPath?, image: VCImage) {
        if (holeClipPath != null) {
            mapDrawScope.withClipPath(holeClipPath) {
                mapDrawScope.drawImage(image, opacity.toDouble())
            }
        } else {
            mapDrawScope.drawImage(image, opacity.toDouble())
        }
    }

    /**
     * Box test on the image rectangle widened by the radius on every side. For a 200x100 image
     * with radius 30, centre (-20, 50) passes and (-40, 50) fails.
     */
    private fun holeIsInsideImage(image: VCImage, imgHoleCenter: Coordinate, imgHoleRadius: Double): Boolean {
        val xMin = 0.0 - imgHoleRadius
        val xMax = image.width.toDouble() + imgHoleRadius
        val yMin = 0.0 - imgHoleRadius
        val yMax = image.height.toDouble() + imgHoleRadius
        return xMin <= imgHoleCenter.x
                && imgHoleCenter.x <= xMax
                && yMin <= imgHoleCenter.y
                && imgHoleCenter.y <= yMax

    }

    private fun holeClipPathFor(
        image: VCImage,
        sToT: AffineTransformation
    ): VCPath? {
        // Inverts the transform to map the display hole points back into image pixels, the same
        // space the image is drawn in.
        if (geoHoleCenter == null) return null
        val tToS = sToT.inverse
        val imgHoleCenter = tToS.transform(
            Coordinate(dispHoleCenter!!.x, dispHoleCenter!!.y),
            Coordinate()
        )
        val imgHoleOffsetCenter = tToS.transform(
            Coordinate(dispHoleOffsetCenter!!.x, dispHoleOffsetCenter!!.y),
            Coordinate()
        )
        // The pixel radius is the distance between the mapped centre and the mapped offset point,
        // measured along that single direction.
        val dx = imgHoleCenter.x - imgHoleOffsetCenter.x
        val dy = imgHoleCenter.y - imgHoleOffsetCenter.y
        val imgHoleRadius = sqrt(dx * dx + dy * dy)
        if (!holeIsInsideImage(image, imgHoleCenter, imgHoleRadius)) return null
        val path = graphics.path()
        // Rectangle and circle use opposite direction flags so the circle is cut out of the clip
        // area.
        path.addRectangle(0.0, 0.0, image.width.toDouble(), image.height.toDouble(), defaultDirection = true)
        path.addCircle(imgHoleCenter.x, imgHoleCenter.y, imgHoleRadius, defaultDirection = false)
        return path
    }

    private fun drawImageWithTransform(
        image: VCImage,
        sToT1: AffineTransformation,
        clipPath: VCPath? = null,
        holeClipPath: VCPath? = null
    ) {
        // Nesting order: transform, then triangle clip, then hole clip, all in image pixel space.
        mapDrawScope.withTransformation(sToT1) {
            if (clipPath != null) {
                mapDrawScope.withClipPath(clipPath) {
                    drawClippedToHole(holeClipPath, image)
                }
            } else {
                drawClippedToHole(holeClipPath, image)
            }
        }
    }
}
