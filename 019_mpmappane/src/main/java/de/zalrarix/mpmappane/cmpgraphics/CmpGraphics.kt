/*
 * Implements VCGraphics on Compose, acting as the factory for paths, images, colors and shape
 * styles, and as the adapter for draw scopes. Every object it returns wraps a native Compose
 * value. fillStyle and strokeStyle cast their VCColor to CmpColor, so colors passed in must come
 * from this object or its palette. All image decoding and construction goes through one
 * ImageFactoryService held by the object.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import de.zalrarix.compose.images.ImageFactoryService
import de.zalrarix.compose.images.internal.ImageFactoryServiceImpl
import de.zalrarix.mpmappane.vcgraphics.VCColor
import de.zalrarix.mpmappane.vcgraphics.VCColors
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineCap
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineJoin

object CmpGraphics : VCGraphics {
    /**
     * A new adapter is created on each call. textMeasurer is passed through as given and is null
     * by default.
     */
    fun drawScope(
        drawScope: DrawScope,
        textMeasurer: TextMeasurer? = null
    ): VCDrawScope = CmpDrawScope(
        drawScope = drawScope,
        textMeasurer = textMeasurer
    )

    /**
     * One service instance is shared by both image factory methods.
     */
    private val imageFactoryService: ImageFactoryService = ImageFactoryServiceImpl()

    override fun path(): VCPath = CmpPath(
        nativePath = Path()
    )

    override fun imageFromBytes(encodedImageData: ByteArray): VCImage = CmpImage(
        nativeImage = imageFactoryService.imageBitmapFromBytes(encodedImageData = encodedImageData)
    )

    /**
     * The pixel array is handed over together with its width and height as the image dimensions.
     */
    override fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage = CmpImage(
        nativeImage = imageFactoryService.imageBitmapFromArgb(
            rawArgbImageData = rawArgbImageData,
            imageWidth = width,
            imageHeight = height
        )
    )

    /**
     * The Int is read as packed ARGB. For example, 0xFF00FF00.toInt() is opaque green.
     */
    override fun colorFromArgb(argb: Int): VCColor = CmpColor(
        nativeColor = Color(color = argb)
    )

    /**
     * The components are Ints on a 0..255 scale, in the order that Compose's Color expects.
     */
    override fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int): VCColor = CmpColor(
        nativeColor = Color(red = red, green = green, blue = blue, alpha = alpha)
    )

    override val colors: VCColors = CmpColors()

    override fun fillStyle(
        fillColor: VCColor
    ): VCShapeStyle {
        return CmpShapeStyle(
            nativeShapeStyle = ShapeStyle(
                color = (fillColor as CmpColor).nativeColor,
                alpha = 1.0f,
                style = Fill
            )
        )
    }

    override fun strokeStyle(
        strokeColor: VCColor,
        strokeWidth: Double,
        strokeDashOffset: Double,
        strokeDashArray: DoubleArray,
        strokeLineCap: VCStrokeLineCap,
        strokeLineJoin: VCStrokeLineJoin,
        strokeMiterLimit: Double
    ): VCShapeStyle {
        return CmpShapeStyle(
            nativeShapeStyle = ShapeStyle(
                color = (strokeColor as CmpColor).nativeColor,
                alpha = 1.0f,
                style = Stroke(
                    width = strokeWidth.toFloat(),
                    miter = strokeMiterLimit.toFloat(),
                    cap = when (strokeLineCap) {
                        // Each VC cap and join value maps one to one to the Compose value with the
                        // same name.
                        VCStrokeLineCap.Butt -> StrokeCap.Butt
                        VCStrokeLineCap.Round -> StrokeCap.Round
                        VCStrokeLineCap.Square -> StrokeCap.Square
                    },
                    join = when (strokeLineJoin) {
                        VCStrokeLineJoin.Miter -> StrokeJoin.Miter
                        VCStrokeLineJoin.Round -> StrokeJoin.Round
                        VCStrokeLineJoin.Bevel -> StrokeJoin.Bevel
                    },
                    pathEffect = when {
                        // An empty array gives a solid stroke. Otherwise the intervals alternate
                        // between drawn and skipped lengths, so [10, 5] draws 10 units, skips 5
                        // and repeats, shifted by the phase.
                        strokeDashArray.isEmpty() -> null
                        else -> PathEffect.dashPathEffect(
                            intervals = strokeDashArray.map { it.toFloat() }.toFloatArray(),
                            phase = strokeDashOffset.toFloat()
                        )
                    }
                )
            )
        )
    }
}
