/*
 * Keeps a keyed set of decoded images, each with four geographic corners, and draws them by
 * projecting those corners through the current viewport. Adding, removing or clearing changes the
 * map and then calls onRedrawRequested, if set, so the map is repainted. Subclasses supply
 * decoding through imageFromBytes and drawing through placeImage. The protected placeImages walks
 * every stored image, turns its corners into display coordinates and hands them to placeImage.
 */
package de.zalrarix.mpmappane.vcmap.layers.images

import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer
import de.zalrarix.mpmappane.vmap.layers.tiles.log

abstract class ImageVMapLayer<I>(id: String) : AbstractVMapLayer(id) {

    private class GeoImage<I>(
        val image: I,
        val imageCorners: GeoImageCorners,
        val hasCompatibleProjections: Boolean = false
    )

    /**
     * Keys may be any object, and adding under an existing key replaces that image. mutableMapOf
     * keeps insertion order, so images are placed in the order their keys were first added.
     */
    private val geoImages = mutableMapOf<Any, GeoImage<I>>()

    fun addGeoImage(imageKey : Any, imageBytes: ByteArray, imageCorners: GeoImageCorners, hasCompatibleProjections: Boolean = false){
        /**
         * Decoding happens here, at add time: if imageFromBytes throws, the map is left unchanged
         * and no redraw is requested.
         */
        geoImages[imageKey] = GeoImage(imageFromBytes(imageBytes), imageCorners, hasCompatibleProjections)
        onRedrawRequested?.invoke()
    }

    fun removeGeoImage(imageKey: Any){
        geoImages.remove(imageKey)
        onRedrawRequested?.invoke()
    }

    fun clearGeoImages(){
        geoImages.clear()
        onRedrawRequested?.invoke()
    }

    protected abstract fun imageFromBytes(imageBytes: ByteArray): I

    protected abstract fun placeImage(
        image: I,
        targetImageBoundary: List<RasterCoordinate>,
        hasCompatibleProjections: Boolean
    )

    protected fun placeImages(){
        geoImages.values.forEach {
            try{
                // Each image is placed in its own try, so one failing image is only logged at
                // debug level and the rest are still drawn.
                placeImage(it.image, getTargetImageBoundary(it.imageCorners), it.hasCompatibleProjections)
            }
            catch (e: Exception){
                log.debug{ "Cannot place image." }
            }
        }
    }

    private fun getTargetImageBoundary(imageCorners: GeoImageCorners): List<RasterCoordinate>{
        val viewport = mapState.viewport
        val dll = viewport.toDisplayCoordinate(imageCorners.lowerLeftCorner)
        val dul = viewport.toDisplayCoordinate(imageCorners.upperLeftCorner)
        val dur = viewport.toDisplayCoordinate(imageCorners.upperRightCorner)
        val dlr = viewport.toDisplayCoordinate(imageCorners.lowerRightCorner)
        // The order is lower-left, upper-left, upper-right, lower-right; placeImage
        // implementations read the corners by this index.
        return listOf(dll, dul, dur, dlr)
    }

}
