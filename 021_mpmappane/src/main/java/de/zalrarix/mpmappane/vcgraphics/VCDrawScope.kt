/*
 * Declares the surface that map geometries draw onto: rectangles, circles, paths and text take a
 * global alpha and a list of shape styles, while images take only the alpha. Each with* method
 * takes a block and hands it a VCDrawScope to draw into, so a transformation or clip path is
 * expressed by nesting rather than by separate set and reset calls.
 */
package de.zalrarix.mpmappane.vcgraphics

import org.locationtech.jts.geom.util.AffineTransformation

interface VCDrawScope {
    fun drawRect(x: Double, y: Double, width: Double, height: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)

    fun drawCircle(x: Double, y: Double, radius: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)

    fun drawPath(path: VCPath, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)

    fun withTransformation(affineTransformation: AffineTransformation, drawBlock: (VCDrawScope) -> Unit)

    fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: (VCDrawScope) -> Unit)

    fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: (VCDrawScope) -> Unit)

    fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: (VCDrawScope) -> Unit)

    fun withClipPath(path: VCPath, drawBlock: (VCDrawScope) -> Unit)

    fun drawImage(image: VCImage, globalAlpha: Double)

    /**
     * Returns width, height and baseline for the text in this style, so callers can size or place
     * text before calling drawText.
     */
    fun measureText(text: String, style: VCTextStyle): VCTextMetrics

    fun drawText(text: String, x: Double, y: Double, style: VCTextStyle, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)
}
