package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCFontWeight
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcgraphics.VCTextMetrics
import de.zalrarix.mpmappane.vcgraphics.VCTextStyle

import org.locationtech.jts.geom.util.AffineTransformation

/**
 * The native [VCDrawScope] for Compose Multiplatform: a thin adapter that maps every Graphics
 * Abstraction primitive onto a Compose [DrawScope] call and type-narrows to the CMP
 * [CmpPath] / [CmpShapeStyle] / [CmpImage].
 *
 * [measureText] measures and [drawText] draws the *same* laid-out [TextLayoutResult] via
 * `TextMeasurer.measure` + `DrawScope.drawText(result, …)`, so measurement and glyph placement agree.
 * Text is anchored at the *top-left* of its layout.
 */
internal class CmpDrawScope(
    val drawScope: DrawScope,

    /**
     * The [TextMeasurer] the text primitives use. May be `null` for a scope that is never asked to
     * measure/draw text; calling [measureText]/[drawText] on such a scope throws [IllegalStateException].
     */
    private val textMeasurer: TextMeasurer? = null,
) : VCDrawScope {

    /**
     * Accumulated scale of the enclosing [withTransformation]/[withScaling] blocks; stroke widths are
     * divided by it. `1f` outside any scaling block.
     */
    private var strokeScale: Float = 1f

    /**
     * Returns the [ShapeStyle]'s [DrawStyle], with its stroke width divided by [strokeScale] to
     * cancel an ambient [withTransformation]/[withScaling] scale, so lines keep a constant screen
     * width. A non-stroke style, `strokeScale == 1` or a non-positive `strokeScale` is returned unchanged.
     */
    private val ShapeStyle.compensated: DrawStyle
        get() {
            // A zero strokeScale would divide by zero, and a negative one would give a negative
            // width, so both keep the style's own width.
            if (strokeScale == 1f || strokeScale <= 0f) return style
            val s = style
            return if (s is Stroke) {
                // For example, a 4-unit stroke under strokeScale 2 becomes 2 local units, which
                // the canvas scales back to 4 on screen.
                Stroke(width = s.width / strokeScale, miter = s.miter, cap = s.cap, join = s.join, pathEffect = s.pathEffect)
            } else s
        }

    /** Multiplies [strokeScale] by [factor] for the duration of [block], then restores it. */
    private inline fun scaled(factor: Double, block: () -> Unit) {
        val outer = strokeScale
        // Nested blocks multiply their factors. A scale of 2 inside a scale of 3 gives a
        // strokeScale of 6.
        strokeScale = outer * factor.toFloat()
        try {
            block()
        } finally {
            // Restoring in finally keeps strokeScale correct for the outer block even when the
            // inner block throws.
            strokeScale = outer
        }
    }

    override fun drawRect(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>,
    ) {
        // The geometry is converted once and shared by every style in the loop.
        val topLeft = Offset(x.toFloat(), y.toFloat())
        val size = Size(width.toFloat(), height.toFloat())
        // Styles are painted in list order over the same geometry, so a later style draws on top
        // of an earlier one. An empty list draws nothing.
        for (shapeStyle in shapeStyles) {
            // A style built by another backend fails this cast with a ClassCastException.
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle
            drawScope.drawRect(
                color = cmpShapeStyle.color,
                topLeft = topLeft,
                size = size,
                alpha = globalAlpha.toFloat() * cmpShapeStyle.alpha,
                style = cmpShapeStyle.compensated,
                colorFilter = cmpShapeStyle.colorFilter,
                blendMode = cmpShapeStyle.blendMode,
            )
        }
    }

    override fun drawCircle(
        x: Double,
        y: Double,
        radius: Double,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>,
    ) {
        val center = Offset(x.toFloat(), y.toFloat())
        val radiusF = radius.toFloat()
        val globalAlphaF = globalAlpha.toFloat()
        for (shapeStyle in shapeStyles) {
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle
            drawScope.drawCircle(
                color = cmpShapeStyle.color,
                radius = radiusF,
                center = center,
                alpha = globalAlphaF * cmpShapeStyle.alpha,
                style = cmpShapeStyle.compensated,
                colorFilter = cmpShapeStyle.colorFilter,
                blendMode = cmpShapeStyle.blendMode,
            )
        }
    }

    override fun drawPath(
        path: VCPath,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>,
    ) {
        // The path must come from the same backend, or this cast throws.
        val composePath = (path as CmpPath).nativePath
        val globalAlphaF = globalAlpha.toFloat()
        for (shapeStyle in shapeStyles) {
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle
            drawScope.drawPath(
                path = composePath,
                color = cmpShapeStyle.color,
                alpha = globalAlphaF * cmpShapeStyle.alpha,
                style = cmpShapeStyle.compensated,
                colorFilter = cmpShapeStyle.colorFilter,
                blendMode = cmpShapeStyle.blendMode,
            )
        }
    }

    /**
     * error() throws IllegalStateException when no TextMeasurer was supplied.
     */
    private fun measurer(): TextMeasurer = textMeasurer
        ?: error(
            "This VCDrawScope was built without a TextMeasurer, so it cannot measure or draw text. " +
                "Pass one to CmpGraphics.drawScope(drawScope, textMeasurer).",
        )

    /**
     * The native [TextStyle] for a [VCTextStyle]. Each [VCFontWeight] maps to the [FontWeight] constant
     * of the same name; [VCTextStyle.family] maps the generic names
     * (`"sans-serif"`/`"serif"`/`"monospace"`/`"cursive"`, case-insensitive); any other family name
     * leaves the font family unset, so the default family is used.
     */
    private fun toNative(style: VCTextStyle): TextStyle = TextStyle(
        fontSize = with(drawScope) { style.size.toFloat().toSp() },
        fontWeight = when (style.weight) {
            VCFontWeight.Thin -> FontWeight.Thin
            VCFontWeight.Light -> FontWeight.Light
            VCFontWeight.Normal -> FontWeight.Normal
            VCFontWeight.Medium -> FontWeight.Medium
            VCFontWeight.SemiBold -> FontWeight.SemiBold
            VCFontWeight.Bold -> FontWeight.Bold
            VCFontWeight.Black -> FontWeight.Black
        },
        fontStyle = if (style.italic) FontStyle.Italic else FontStyle.Normal,
        fontFamily = when (style.family?.lowercase()) {
            "sans-serif" -> FontFamily.SansSerif
            "serif" -> FontFamily.Serif
            "monospace" -> FontFamily.Monospace
            "cursive" -> FontFamily.Cursive
            else -> null
        },
    )

    /** Lays out [text] in [style], reused by both [measureText] and [drawText] so they agree. */
    private fun layout(text: String, style: VCTextStyle): TextLayoutResult =
        measurer().measure(AnnotatedString(text), toNative(style))

    override fun measureText(text: String, style: VCTextStyle): VCTextMetrics {
        // This uses the same layout call as drawText, so the width, height and baseline describe
        // exactly what gets drawn.
        val result = layout(text, style)
        return VCTextMetrics(
            result.size.width.toDouble(),
            result.size.height.toDouble(),
            result.firstBaseline.toDouble(),
        )
    }

    override fun drawText(
        text: String,
        x: Double,
        y: Double,
        style: VCTextStyle,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>,
    ) {
        // The text is laid out once and the same result is drawn for each style. Its size
        // therefore matches what measureText reports.
        val result = layout(text, style)
        val topLeft = Offset(x.toFloat(), y.toFloat())
        val globalAlphaF = globalAlpha.toFloat()
        for (shapeStyle in shapeStyles) {
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle
            // Draw the laid-out result (not a raw string) so these glyphs line up with measureText.
            drawScope.drawText(
                textLayoutResult = result,
                color = cmpShapeStyle.color,
                topLeft = topLeft,
                alpha = globalAlphaF * cmpShapeStyle.alpha,
                drawStyle = cmpShapeStyle.compensated,
                blendMode = cmpShapeStyle.blendMode,
            )
        }
    }

    /**
     * Draws inside [drawBlock] with [affineTransformation] applied to the Compose canvas transform.
     *
     * **Stroke.** [strokeScale] is multiplied by the transformation's scale factor for the duration of
     * the block so [compensated] can keep screen-constant line widths; it is restored afterwards.
     *
     * The canvas state is saved before and restored after the block, and the draw context size is
     * put back as well.
     */
    override fun withTransformation(
        affineTransformation: AffineTransformation,
        drawBlock: (VCDrawScope) -> Unit,
    ) {
        // The scale factor is taken from the transformation before the canvas changes. Every
        // stroke drawn in the block is compensated by it.
        scaled(affineTransformation.scaleFactor()) {
            val drawContext = drawScope.drawContext
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                // This concatenates onto the current canvas transform, so nested transformations
                // compose.
                drawContext.transform.transform(affineTransformation.toMatrix())
                drawBlock(this)
            } finally {
                drawContext.canvas.restore()
                // canvas.restore() puts back only the canvas matrix and clip. The draw context
                // size is a separate property, so it is reset by hand after the restore.
                drawContext.size = savedSize
            }
        }
    }

    override fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: (VCDrawScope) -> Unit) {
        val dx = deltaX.toFloat()
        val dy = deltaY.toFloat()
        // Translation is undone by translating back in the finally block rather than with
        // save/restore. This only balances if drawBlock leaves the transform as it found it. No
        // stroke compensation is needed because a translation does not scale.
        drawScope.drawContext.transform.translate(dx, dy)
        try {
            drawBlock(this)
        } finally {
            // This runs even if drawBlock throws, so the outer transform is never left shifted.
            drawScope.drawContext.transform.translate(-dx, -dy)
        }
    }

    override fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: (VCDrawScope) -> Unit) {
        val degrees = deltaDegrees.toFloat()
        val pivot = Offset(x.toFloat(), y.toFloat())
        val drawContext = drawScope.drawContext
        val savedSize = drawContext.size
        drawContext.canvas.save()
        try {
            // A rotation keeps lengths unchanged, so strokeScale is left alone here.
            drawContext.transform.rotate(degrees, pivot)
            drawBlock(this)
        } finally {
            drawContext.canvas.restore()
            drawContext.size = savedSize
        }
    }

    override fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: (VCDrawScope) -> Unit) {
        // A negative deltaScale makes strokeScale negative, and compensated then leaves stroke
        // widths uncompensated.
        scaled(deltaScale) {
            val scale = deltaScale.toFloat()
            val pivot = Offset(x.toFloat(), y.toFloat())
            val drawContext = drawScope.drawContext
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                // The scale is uniform in x and y, which is why a single factor is enough to
                // compensate strokes.
                drawContext.transform.scale(scale, scale, pivot)
                drawBlock(this)
            } finally {
                drawContext.canvas.restore()
                drawContext.size = savedSize
            }
        }
    }

    /**
     * Clips subsequent drawing to [path] (intersecting with the current clip) for the duration of
     * [drawBlock], then restores — mirrors [withTransformation]'s save/restore + size swap, with
     * `drawContext.transform.clipPath` inside the saved state so the clip is scoped to the block.
     */
    override fun withClipPath(path: VCPath, drawBlock: (VCDrawScope) -> Unit) {
        val composePath = (path as CmpPath).nativePath
        val drawContext = drawScope.drawContext
        val savedSize = drawContext.size
        drawContext.canvas.save()
        try {
            // Intersect can only narrow the current clip. The clip is widened again only by the
            // restore in finally.
            drawContext.transform.clipPath(composePath, ClipOp.Intersect)
            drawBlock(this)
        } finally {
            drawContext.canvas.restore()
            drawContext.size = savedSize
        }
    }

    /**
     * Draws [image] at its natural size at the origin of the current transform, at [globalAlpha]
     * (Compose `drawImage(image, alpha)`).
     */
    override fun drawImage(image: VCImage, globalAlpha: Double) {
        // Only a CmpImage is accepted here. The image is drawn without a stroke, so strokeScale
        // does not apply.
        val nativeImage = (image as CmpImage).nativeImage
        val globalAlphaF = globalAlpha.toFloat()
        drawScope.drawImage(image = nativeImage, alpha = globalAlphaF)
    }
}
