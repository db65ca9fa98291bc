/*
 * Implements the VCGraphics and VCDrawScope interfaces without a real canvas, so tests can inspect
 * what a renderer draws. TestGraphics builds TestPath, TestImage, TestColor and TestStyle objects;
 * an image made from bytes takes its size from text such as "256x256" and starts with all pixels
 * zero. RecordingDrawScope keeps a current affine transformation. The with* methods compose a
 * transformation into it for the length of a block and then restore it. Each draw call appends a
 * Drawn entry whose points are mapped through the transformation in force, so assertions can
 * compare display positions.
 */
package de.zalrarix.mpmappane

import de.zalrarix.mpmappane.vcgraphics.VCColor
import de.zalrarix.mpmappane.vcgraphics.VCColors
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineCap
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineJoin
import de.zalrarix.mpmappane.vcgraphics.VCTextMetrics
import de.zalrarix.mpmappane.vcgraphics.VCTextStyle
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

/** Test graphics: images are "WxH" byte strings, paths and draw calls are recorded in display coordinates. */
class TestImage(override val width: Int, override val height: Int, val pixels: IntArray = IntArray(width * height)) : VCImage {
    /**
     * Hands out a fresh copy on every read, so a caller that writes to the returned array does not
     * change pixels.
     */
    override val buffer: IntArray get() = pixels.copyOf()
}

class TestColor(override val argb: Int) : VCColor

/**
 * As a data class, two styles compare equal when colour and width match; a null strokeWidth marks
 * a fill style.
 */
data class TestStyle(val argb: Int, val strokeWidth: Double?) : VCShapeStyle

class TestPath : VCPath {
    /**
     * Only moveTo and lineTo add points, so drawPath records just those; the shape-adding methods
     * below only log to ops, which withClipPath prints.
     */
    val points = mutableListOf<Coordinate>()
    val ops = mutableListOf<String>()
    override fun clear() { points.clear(); ops.clear() }
    override fun close() { ops += "close" }
    override fun moveTo(x: Double, y: Double) { points += Coordinate(x, y); ops += "move" }
    override fun lineTo(x: Double, y: Double) { points += Coordinate(x, y); ops += "line" }
    override fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) { ops += "circle $x $y $radius" }
    override fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) { ops += "square" }
    override fun addRectangle(x: Double, y: Double, width: Double, height: Double, defaultDirection: Boolean) { ops += "rect" }
    override fun addRoundRectangle(x: Double, y: Double, width: Double, height: Double, cornerRadius: Double, defaultDirection: Boolean) { ops += "roundRect" }
}

object TestGraphics : VCGraphics {
    override fun path(): VCPath = TestPath()
    override fun imageFromBytes(encodedImageData: ByteArray): VCImage {
        // Splits the bytes as text on "x": "256x256" gives w = 256 and h = 256. Text without a
        // second piece fails the destructuring, and a non-numeric piece throws
        // NumberFormatException.
        val (w, h) = String(encodedImageData).split("x").map { it.toInt() }
        return TestImage(w, h)
    }
    /**
     * The given array becomes the image's pixels as it is, without a copy.
     */
    override fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage = TestImage(width, height, rawArgbImageData)
    override fun colorFromArgb(argb: Int): VCColor = TestColor(argb)
    /**
     * Packs the channels as ARGB: alpha 255, red 255, green 0, blue 0 gives 0xFFFF0000.
     */
    override fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int): VCColor =
        TestColor((alpha shl 24) or (red shl 16) or (green shl 8) or blue)
    /**
     * Any code under test that asks for the named colours fails here.
     */
    override val colors: VCColors get() = throw UnsupportedOperationException()
    /**
     * Only colour and width survive into the style; dash, cap, join and miter settings of
     * strokeStyle are dropped.
     */
    override fun fillStyle(fillColor: VCColor): VCShapeStyle = TestStyle(fillColor.argb, null)
    override fun strokeStyle(
        strokeColor: VCColor, strokeWidth: Double, strokeDashOffset: Double, strokeDashArray: DoubleArray,
        strokeLineCap: VCStrokeLineCap, strokeLineJoin: VCStrokeLineJoin, strokeMiterLimit: Double
    ): VCShapeStyle = TestStyle(strokeColor.argb, strokeWidth)
}

/** One draw call: what, and the display points it covers (an image: its four corners). */
data class Drawn(val what: String, val points: List<Coordinate>, val alpha: Double)

class RecordingDrawScope : VCDrawScope {
    /**
     * Filled in call order, so index 0 is the first thing drawn.
     */
    val drawn = mutableListOf<Drawn>()
    /**
     * Starts as the identity, so untransformed draws record their own coordinates.
     */
    private var trafo = AffineTransformation()

    private fun display(x: Double, y: Double): Coordinate = trafo.transform(Coordinate(x, y), Coordinate())

    private fun with(t: AffineTransformation, block: (VCDrawScope) -> Unit) {
        val outer = trafo
        // The copy matters because composeBefore changes the object it is called on; without it,
        // outer would change too and the restore would not undo anything. The new transformation
        // applies t first and then the enclosing ones.
        trafo = AffineTransformation(outer).composeBefore(t)
        // The finally block restores the outer transformation even when the block throws, so
        // nested scopes unwind correctly.
        try { block(this) } finally { trafo = outer }
    }

    override fun drawRect(x: Double, y: Double, width: Double, height: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) {
        // Records two opposite corners of the rectangle.
        drawn += Drawn("rect", listOf(display(x, y), display(x + width, y + height)), globalAlpha)
    }
    override fun drawCircle(x: Double, y: Double, radius: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) {
        // Records the centre and the point one radius to its right, so a test can measure the
        // transformed radius as the distance between the two.
        drawn += Drawn("circle", listOf(display(x, y), display(x + radius, y)), globalAlpha)
    }
    override fun drawPath(path: VCPath, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) {
        // Works only with TestPath; any other VCPath fails the cast.
        drawn += Drawn("path", (path as TestPath).points.map { display(it.x, it.y) }, globalAlpha)
    }
    override fun withTransformation(affineTransformation: AffineTransformation, drawBlock: (VCDrawScope) -> Unit) =
        with(affineTransformation, drawBlock)
    override fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: (VCDrawScope) -> Unit) =
        with(AffineTransformation.translationInstance(deltaX, deltaY), drawBlock)
    override fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: (VCDrawScope) -> Unit) =
        with(AffineTransformation.rotationInstance(Math.toRadians(deltaDegrees), x, y), drawBlock)
    override fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: (VCDrawScope) -> Unit) =
        with(AffineTransformation.scaleInstance(deltaScale, deltaScale, x, y), drawBlock)
    override fun withClipPath(path: VCPath, drawBlock: (VCDrawScope) -> Unit) {
        // The clip is only logged, with no points and alpha 1.0; the block below draws unclipped.
        drawn += Drawn("clip " + (path as TestPath).ops.joinToString(","), emptyList(), 1.0)
        drawBlock(this)
    }
    override fun drawImage(image: VCImage, globalAlpha: Double) {
        val w = image.width.toDouble()
        val h = image.height.toDouble()
        // The corners are recorded in the order (0,h), (0,0), (w,0), (w,h), so points[0] is the
        // image point (0, height).
        drawn += Drawn("image", listOf(display(0.0, h), display(0.0, 0.0), display(w, 0.0), display(w, h)), globalAlpha)
    }
    /**
     * Text width is 6 per character, so "abc" measures 18.0; the other two metrics are the same
     * for any text.
     */
    override fun measureText(text: String, style: VCTextStyle): VCTextMetrics = VCTextMetrics(6.0 * text.length, 12.0, 10.0)
    override fun drawText(text: String, x: Double, y: Double, style: VCTextStyle, globalAlpha: Double, shapeStyles: List<VCShapeStyle>) {
        drawn += Drawn("text $text", listOf(display(x, y)), globalAlpha)
    }
}
