package de.zalrarix.core.pdf

import kotlin.math.min

/**
 * A size in PDF points, or in pixels for rendered sizes.
 */
data class PDFSize(val width: Double, val height: Double)

/**
 * A region of the rendered (fitted) page in its pixels.
 */
data class PDFViewport(val x: Double, val y: Double, val width: Double, val height: Double)

/**
 * A rotation of the page chosen by the user, clockwise in degrees.
 */
enum class PDFPageRotation(val rotationAngle: Int) {
    NONE(0),
    CLOCKWISE_90(90),
    CLOCKWISE_180(180),
    CLOCKWISE_270(270),
}

/**
 * Settings of a [PDFPageRenderer]; they also serve as the [PDFImageConfig] of its images.
 */
data class PDFPageRendererConfig(
    override val imageFormat: PDFImageFormat = PDFImageFormat.PNG,
    override val imageQuality: Double = 0.9,
) : PDFImageConfig

/**
 * Renders the pages of one PDF document to images.
 */
interface PDFPageRenderer {
    val numberOfPages: Int

    /** The size of the page in PDF points, after its own and the user's rotation. */
    suspend fun intrinsicPageSize(pageIndex: Int, userPageRotation: PDFPageRotation = PDFPageRotation.NONE): PDFSize

    /**
     * Renders the page scaled to fit inside [fitSize]; with a [viewport] only that region of the
     * fitted page is rendered.
     */
    suspend fun renderToImage(
        pageIndex: Int,
        fitSize: PDFSize,
        userPageRotation: PDFPageRotation = PDFPageRotation.NONE,
        viewport: PDFViewport? = null,
    ): PDFImage

    suspend fun dispose()
}

/**
 * Creates [PDFPageRenderer]s for PDF documents given as bytes.
 */
interface PDFPageRendererFactory {
    val factoryProviderName: String

    suspend fun create(pdfBytes: ByteArray, pdfPageRendererConfig: PDFPageRendererConfig): PDFPageRenderer?
}

/**
 * The size and rotation arithmetic shared by the renderer backends.
 */
abstract class PDFPageRendererCore : PDFPageRenderer {

    /** The intrinsic page size scaled proportionally to fit inside [fitSize]. */
    suspend fun fittedPageSize(pageIndex: Int, fitSize: PDFSize, userPageRotation: PDFPageRotation): PDFSize {
        val size = intrinsicPageSize(pageIndex, userPageRotation)
        val scale = fitScale(size.width, size.height, fitSize.width, fitSize.height)
        return PDFSize(size.width * scale, size.height * scale)
    }

    /** The largest scale at which a width x height page fits inside fitWidth x fitHeight. */
    fun fitScale(width: Double, height: Double, fitWidth: Double, fitHeight: Double): Double =
        min(fitWidth / width, fitHeight / height)

    /** The angle in degrees brought into 0 until 360. */
    fun normalizeRotation(angle: Int): Float = (((angle % 360) + 360) % 360).toFloat()

    fun addRotations(rotation: Float, userRotation: Int): Float = normalizeRotation(rotation.toInt() + userRotation)

    /** The size of a width x height page turned by [rotation] degrees. */
    fun renderedSize(width: Float, height: Float, rotation: Float): PDFSize =
        if (rotation == 90f || rotation == 270f) PDFSize(height.toDouble(), width.toDouble())
        else PDFSize(width.toDouble(), height.toDouble())
}
