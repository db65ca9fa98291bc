package de.zalrarix.mpdocview.core.viewport

import kotlin.math.min

/** A point on the display, in pixels. */
data class DisplayCoordinate(val x: Double, val y: Double)

/** A point of the document, in document units. */
data class DocumentCoordinate(val x: Double, val y: Double)

/** A point relative to the display bounds: (0, 0) is the top left, (1, 1) the bottom right corner. */
data class NormalizedDisplayCoordinate(val x: Double, val y: Double)

data class DisplayBounds(val minX: Double, val maxX: Double, val minY: Double, val maxY: Double) {
    val width get() = maxX - minX
    val height get() = maxY - minY
}

data class DocumentBounds(val minX: Double, val maxX: Double, val minY: Double, val maxY: Double) {
    val width get() = maxX - minX
    val height get() = maxY - minY
}

/**
 * Shows a document on a display: the [documentRefPoint] appears at the [displayRefPoint], and one
 * document unit takes [documentScaling] display pixels. Immutable; each `with…` gives a new viewport.
 */
data class Viewport(
    val displayBounds: DisplayBounds,
    val documentBounds: DocumentBounds,
    val displayRefPoint: DisplayCoordinate,
    val documentRefPoint: DocumentCoordinate,
    val documentScaling: Double,
) {
    /** The scaling at which the whole document just fits inside the display bounds. */
    val fitScale: Double
        get() = min(displayBounds.width / documentBounds.width, displayBounds.height / documentBounds.height)

    /** Row-major m00, m01, m02, m10, m11, m12 of the document to display transformation. */
    val documentToDisplayTransformMatrixEntries: DoubleArray
        get() = doubleArrayOf(
            documentScaling, 0.0, displayRefPoint.x - documentScaling * documentRefPoint.x,
            0.0, documentScaling, displayRefPoint.y - documentScaling * documentRefPoint.y,
        )

    val normalizedDisplayCenter: NormalizedDisplayCoordinate get() = NormalizedDisplayCoordinate(0.5, 0.5)

    fun displayCoordinateFor(normalized: NormalizedDisplayCoordinate): DisplayCoordinate =
        DisplayCoordinate(
            displayBounds.minX + normalized.x * displayBounds.width,
            displayBounds.minY + normalized.y * displayBounds.height
        )

    fun documentCoordinateFor(displayCoordinate: DisplayCoordinate): DocumentCoordinate =
        DocumentCoordinate(
            documentRefPoint.x + (displayCoordinate.x - displayRefPoint.x) / documentScaling,
            documentRefPoint.y + (displayCoordinate.y - displayRefPoint.y) / documentScaling
        )

    fun withBounds(displayBounds: DisplayBounds = this.displayBounds, documentBounds: DocumentBounds = this.documentBounds) =
        copy(displayBounds = displayBounds, documentBounds = documentBounds)

    /** The whole document at [fitScale], its center at the display's center. */
    fun withFitCenteredInsideDisplayBounds() = copy(
        displayRefPoint = displayCoordinateFor(normalizedDisplayCenter),
        documentRefPoint = DocumentCoordinate(
            documentBounds.minX + documentBounds.width / 2,
            documentBounds.minY + documentBounds.height / 2
        ),
        documentScaling = fitScale,
    )

    fun withTransforms(
        displayRefPoint: DisplayCoordinate = this.displayRefPoint,
        documentRefPoint: DocumentCoordinate = this.documentRefPoint,
        documentScaling: Double = this.documentScaling,
    ) = copy(displayRefPoint = displayRefPoint, documentRefPoint = documentRefPoint, documentScaling = documentScaling)

    /** Pins the document point now shown at [displayRefPoint] to it, so the picture does not move. */
    fun withBothRefPoints(displayRefPoint: DisplayCoordinate) =
        copy(displayRefPoint = displayRefPoint, documentRefPoint = documentCoordinateFor(displayRefPoint))

    /** Scales about [pivot]: the document point shown there stays there. */
    fun withDocumentScaling(documentScaling: Double, pivot: DisplayCoordinate) =
        withBothRefPoints(pivot).copy(documentScaling = documentScaling)
}

/**
 * The viewport facade: creates viewports and their bounds.
 */
object VPF {
    private val empty = DisplayBounds(0.0, 0.0, 0.0, 0.0)

    fun createViewport(): Viewport = Viewport(
        displayBounds = empty,
        documentBounds = DocumentBounds(0.0, 0.0, 0.0, 0.0),
        displayRefPoint = DisplayCoordinate(0.0, 0.0),
        documentRefPoint = DocumentCoordinate(0.0, 0.0),
        documentScaling = 1.0,
    )

    fun createDisplayBounds(minX: Double, maxX: Double, minY: Double, maxY: Double) = DisplayBounds(minX, maxX, minY, maxY)

    fun createDocumentBounds(minX: Double, maxX: Double, minY: Double, maxY: Double) =
        DocumentBounds(minX, maxX, minY, maxY)
}
