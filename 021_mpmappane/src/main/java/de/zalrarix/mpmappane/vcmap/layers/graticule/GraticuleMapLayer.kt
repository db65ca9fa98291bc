package de.zalrarix.mpmappane.vcmap.layers.graticule

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineCap
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineJoin
import de.zalrarix.mpmappane.vcgraphics.VCTextMetrics
import de.zalrarix.mpmappane.vcgraphics.VCTextStyle
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.AbstractVMapLayer
import kotlin.math.hypot

/**
 * A map layer that draws a latitude/longitude grid across the pane, with optional labels where
 * the major lines meet the pane edges or run along the lines themselves.
 */
class GraticuleMapLayer(
    id: String,
    override val graphics: VCGraphics,
    private val density: Double,
    private val appearance: GraticuleAppearance = GraticuleAppearance.Default,
    /**
     * When true the layer re-rules itself and follows the viewport rotation on every map-state
     * change. When false the owner sets [graticule] and [bearingDegrees] directly.
     */
    private val rulesItself: Boolean = false,
) : AbstractVMapLayer(id), VCMapLayer {

    /**
     * The grid to draw, or `null` to draw nothing. A new value requests a redraw.
     */
    var graticule: Graticule? = null
        set(value) {
            // The equality check stops a redraw request when an assignment does not change the
            // value. The other setters follow the same rule.
            if (field == value) return
            field = value
            onRedrawRequested?.invoke()
        }

    /**
     * The viewport rotation the labels are placed against; taken from [Viewport.rotation] when
     * the layer rules itself.
     */
    var bearingDegrees: Double = 0.0
        set(value) {
            if (field == value) return
            field = value
            onRedrawRequested?.invoke()
        }

    /** Repaints on a label-only change without rebuilding the grid it is lettered against. */
    var labelsVisible: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            onRedrawRequested?.invoke()
        }

    /** The pane edges labels may be placed on. */
    var labelEdges: Set<GridLabelEdge> = GridLabelEdge.entries.toSet()
        set(value) {
            if (field == value) return
            field = value
            onRedrawRequested?.invoke()
        }

    /** Whether labels sit on the pane border or are turned to run along their lines. */
    var labelMode: GridLabelMode = GridLabelMode.ALONG_BORDER
        set(value) {
            if (field == value) return
            field = value
            onRedrawRequested?.invoke()
        }

    /** The notation the grid is ruled and labelled in. See [GridNotation]. */
    var notation: GridNotation = GridNotation.DECIMAL
        set(value) {
            if (field == value) return
            field = value
            // Re-rule immediately when the layer rules itself, so the redraw rides this change
            // rather than the next viewport motion.
            if (rulesItself) rerule()
            onRedrawRequested?.invoke()
        }

    /** Formats a meridian's longitude for its label. */
    var formatLongitude: (Double, GridLabelPrecision) -> String = { degrees, _ -> degrees.toString() }

    /** Formats a parallel's latitude for its label. */
    var formatLatitude: (Double, GridLabelPrecision) -> String = { degrees, _ -> degrees.toString() }

    /** Space at the top of the pane that labels are kept clear of. */
    var contentInsetTop: Double = 0.0

    /** Space at the bottom of the pane that labels are kept clear of — see [contentInsetTop]. */
    var contentInsetBottom: Double = 0.0

    private var ruled: RuledGrid = RuledGrid()

    override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
        super.mapStateChanged(oldMapState, newMapState)
        // Without self-ruling, neither the bearing nor the grid follows the viewport, and the
        // owner must set both.
        if (!rulesItself) return
        bearingDegrees = newMapState.viewport.rotation
        rerule()
    }

    private fun rerule() {
        // Without usable bounds the previous rule and graticule are kept as they are.
        val bounds = mapState.viewport.graticuleBounds() ?: return
        val before = ruled.graticule
        // The previous rule is passed in, and `rerule` compares the graticule it returns by
        // reference.
        ruled = ruled.reruled(
            bounds,
            notation,
            true,
            0.0,
            false,
            false,
            false,
        )
        // Only a newly built graticule is handed on, so an unchanged rule does not repaint.
        if (ruled.graticule !== before) graticule = ruled.graticule
    }

    override fun render(mapDrawScope: VCDrawScope) {
        val grid = graticule ?: return
        val bounds = mapState.viewport.displayBounds
        val width = bounds.width
        val height = bounds.height
        // A pane with no area has nothing to draw on.
        if (width <= 0 || height <= 0) return

        val minor = strokeStyles(appearance.minorWidthDp, appearance.lineArgb)
        val halo = strokeStyles(appearance.majorHaloWidthDp, appearance.haloArgb)
        val major = strokeStyles(appearance.majorWidthDp, appearance.lineArgb)

        drawLines(mapDrawScope, grid.minorLines, minor)
        // The halo is drawn before the major lines so each major line sits on its own halo, and
        // both are drawn after the minor lines so they cover them.
        drawLines(mapDrawScope, grid.majorLines, halo)
        drawLines(mapDrawScope, grid.majorLines, major)

        if (labelsVisible) drawLabels(mapDrawScope, grid, width, height)
    }

    private fun drawLines(
        drawScope: VCDrawScope,
        lines: List<GraticuleLine>,
        styles: List<VCShapeStyle>,
    ) {
        val path = graphics.path()
        var any = false
        for (line in lines) {
            var started = false
            for (point in line.points) {
                val at = project(point)
                if (at == null) {
                    started = false // an uncomputable vertex breaks the chain; the line continues past it
                    continue
                }
                if (started) path.lineTo(at.x, at.y) else path.moveTo(at.x, at.y)
                started = true
                any = true
            }
        }
        // When no vertex of any line could be projected, nothing is drawn.
        if (any) drawScope.drawPath(path, opacity.toDouble(), styles)
    }

    private fun project(point: GeoCoordinate): PanePoint? {
        val display = mapState.viewport.toDisplayCoordinate(point)
        // A point whose display coordinate is NaN or infinite counts as unprojectable and returns
        // `null`.
        return if (display.x.isFinite() && display.y.isFinite()) PanePoint(display.x, display.y) else null
    }

    private fun drawLabels(drawScope: VCDrawScope, grid: Graticule, width: Double, height: Double) {
        val precision = gridLabelPrecision(notation, grid.deltas)
        val textStyle = VCTextStyle(appearance.labelTextSizeSp * density)
        val inset = LabelInsetDp * density
        val padding = PlatePaddingDp * density
        val border = appearance.labelBorderWidthDp * density
        val tolerance = EdgeToleranceDp * density
        val minLength = MinVisibleLengthDp * density

        for (line in grid.majorLines) {
            val ends = endsWithin(line, width, height, minLength) ?: continue
            val text = line.label(precision, formatLongitude, formatLatitude)
            // A label may only go on an edge that both suits the line's axis at this bearing and
            // is enabled in `labelEdges`.
            val owned = bordersFor(line.axis, bearingDegrees) intersect labelEdges

            listOf(ends.first, ends.second).forEachIndexed { end, at ->
                val edge = if (labelMode == GridLabelMode.ALONG_LINE) {
                    null
                } else {
                    // An end not resting on a pane edge takes its edge from the line's heading there.
                    val landed = at.edgeOf(width, height, tolerance) ?: line.edgeFacedAt(end, bearingDegrees)
                    // This skips only the current end, and the other end of the same line may
                    // still be labelled.
                    if (landed !in owned) return@forEachIndexed
                    landed
                }
                // The label's direction points from this end towards the other visible end, so
                // labels at both ends face into the pane.
                val towards = if (end == 0) ends.second else ends.first
                val dx = towards.x - at.x
                val dy = towards.y - at.y
                val length = hypot(dx, dy)
                // A zero-length span has no direction to normalise, so that label is skipped
                // rather than dividing by zero.
                if (length != 0.0) {
                    drawLabel(
                        drawScope, text, textStyle, at, PanePoint(dx / length, dy / length), edge,
                        width, height, inset, padding, border,
                    )
                }
            }
        }
    }

    private fun drawLabel(
        drawScope: VCDrawScope,
        text: String,
        style: VCTextStyle,
        at: PanePoint,
        inward: PanePoint,
        edge: GridLabelEdge?,
        width: Double,
        height: Double,
        inset: Double,
        padding: Double,
        border: Double,
    ) {
        val metrics = drawScope.measureText(text, style)
        // The margin keeps the whole plate, padding included, `LabelInsetDp` away from the pane
        // border.
        val margin = inset + padding
        // Labels without an edge are turned to run along their line.
        val turned = edge == null
        val roomX = if (turned) turnedLabelExtent(metrics.width, metrics.height) else metrics.width
        // A turned label may end up at any angle, so it is given the same square room on both
        // axes.
        val roomY = if (turned) roomX else metrics.height
        val (low, high) = labelRoom(width, height, contentInsetTop, contentInsetBottom, margin, roomX, roomY)
        val centre = labelCentre(at, inward, low, high) ?: return
        // A border label is dropped unless `belongsOnlyTo` accepts its centre for that one edge,
        // with `SlackPx` of tolerance.
        if (edge != null && !centre.belongsOnlyTo(edge, low, high, metrics.width, metrics.height, SlackPx)) return
        if (turned) {
            // Rotating about the label centre keeps the plate and text centred on the same point
            // the unrotated label would use.
            drawScope.withRotation(centre.x, centre.y, inlineLabelAngle(inward)) {
                plateAndText(it, text, style, centre, metrics, padding, border)
            }
            return
        }
        plateAndText(drawScope, text, style, centre, metrics, padding, border)
    }

    private fun plateAndText(
        drawScope: VCDrawScope,
        text: String,
        style: VCTextStyle,
        centre: PanePoint,
        metrics: VCTextMetrics,
        padding: Double,
        border: Double,
    ) {
        // Converts the centre to the text's top-left corner, which is also where the plate's
        // padding is measured from.
        val left = centre.x - metrics.width / 2.0
        val top = centre.y - metrics.height / 2.0
        val plate = graphics.path().apply {
            addRoundRectangle(
                left - padding,
                top - padding,
                metrics.width + 2 * padding,
                metrics.height + 2 * padding,
                padding,
            )
        }
        drawScope.drawPath(plate, opacity.toDouble(), listOf(fill(appearance.labelPlateArgb)))
        // The outline is inset by half the border width on every side because a stroke is centred
        // on its path. With a 2 px border the path moves in by 1 px, so the stroke's outer edge
        // lands on the plate's edge.
        val outline = graphics.path().apply {
            addRoundRectangle(
                left - padding + border / 2.0,
                top - padding + border / 2.0,
                metrics.width + 2 * padding - border,
                metrics.height + 2 * padding - border,
                padding,
            )
        }
        drawScope.drawPath(outline, opacity.toDouble(), listOf(stroke(border, appearance.lineArgb)))
        drawScope.drawText(text, left, top, style, opacity.toDouble(), listOf(fill(appearance.lineArgb)))
    }

    /**
     * The part of [line] between its first and last points that lies on the pane, or `null` when
     * either end cannot be projected, the line misses the pane, or the visible part is shorter
     * than [minLength].
     */
    private fun endsWithin(
        line: GraticuleLine,
        width: Double,
        height: Double,
        minLength: Double,
    ): Pair<PanePoint, PanePoint>? {
        // Only the first and last points decide where labels go, so bends between them are not
        // considered.
        val from = project(line.points.first()) ?: return null
        val to = project(line.points.last()) ?: return null
        val (entry, exit) = clipToPane(from, to, width, height) ?: return null
        // When less than `MinVisibleLengthDp` of a line is visible, that line gets no labels.
        if (hypot(exit.x - entry.x, exit.y - entry.y) < minLength) return null
        return entry to exit
    }

    private fun strokeStyles(widthDp: Double, argb: Int): List<VCShapeStyle> =
        listOf(stroke(widthDp * density, argb))

    private fun stroke(widthPx: Double, argb: Int): VCShapeStyle =
        graphics.strokeStyle(
            graphics.colorFromArgb(argb),
            widthPx,
            strokeLineCap = VCStrokeLineCap.Round,
            strokeLineJoin = VCStrokeLineJoin.Round,
        )

    private fun fill(argb: Int): VCShapeStyle = graphics.fillStyle(graphics.colorFromArgb(argb))

    private companion object {
        const val LabelInsetDp = 2.0
        const val EdgeToleranceDp = 0.5
        const val PlatePaddingDp = 3.0
        const val MinVisibleLengthDp = 24.0
        const val SlackPx = 1.0
    }
}

/**
 * The geographic box a graticule is ruled against: the viewport's world bounds converted to
 * degrees, widened to all longitudes when the longitude span is empty or exceeds a full turn.
 * Returns `null` when the box has no latitude extent.
 */
fun Viewport.graticuleBounds(): GeoBounds? {
    // The lower-left, upper-left and lower-right corners are enough here, because the bounds use
    // only their west, east, south and north values.
    val lowerLeft = projection.toGeoCoordinate(worldBounds.minX, worldBounds.minY)
    val upperLeft = projection.toGeoCoordinate(worldBounds.minX, worldBounds.maxY)
    val lowerRight = projection.toGeoCoordinate(worldBounds.maxX, worldBounds.minY)
    var west = lowerLeft.lonDeg
    var east = lowerRight.lonDeg
    val south = lowerLeft.latDeg
    val north = upperLeft.latDeg
    // A span of zero or less, as when west is 170 and east is -170 giving -340, or a span wider
    // than 360 degrees, is widened to the full -180 to 180.
    if (east - west <= 0.0 || east - west > 360.0) {
        west = -180.0
        east = 180.0
    }
    // When the box has no latitude extent, `null` is returned and no grid is ruled.
    if (north <= south) return null
    return GeoBounds(west, south, east, north)
}
