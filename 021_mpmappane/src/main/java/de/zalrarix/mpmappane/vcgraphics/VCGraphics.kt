package de.zalrarix.mpmappane.vcgraphics

/**
 * The factory of one graphics backend: paths, images, colors and shape styles made here are drawn
 * by that backend's [VCDrawScope] only.
 */
interface VCGraphics {
    fun path(): VCPath

    fun imageFromBytes(encodedImageData: ByteArray): VCImage

    /**
     * [rawArgbImageData] holds width * height pixels, row by row, each packed 0xAARRGGBB.
     */
    fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage

    fun colorFromArgb(argb: Int): VCColor

    fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int): VCColor

    val colors: VCColors

    fun fillStyle(fillColor: VCColor): VCShapeStyle

    /**
     * An empty [strokeDashArray] draws a solid line.
     */
    fun strokeStyle(
        strokeColor: VCColor,
        strokeWidth: Double = 1.0,
        strokeDashOffset: Double = 0.0,
        strokeDashArray: DoubleArray = DoubleArray(0),
        strokeLineCap: VCStrokeLineCap = VCStrokeLineCap.Butt,
        strokeLineJoin: VCStrokeLineJoin = VCStrokeLineJoin.Miter,
        strokeMiterLimit: Double = 4.0
    ): VCShapeStyle
}
