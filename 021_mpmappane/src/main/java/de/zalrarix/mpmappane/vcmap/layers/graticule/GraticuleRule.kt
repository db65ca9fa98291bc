package de.zalrarix.mpmappane.vcmap.layers.graticule

/** Margin added around the visible bounds when a new grid is ruled while the camera is still. */
private const val GraticuleMargin = 0.5

/** Margin added around the visible bounds when a new grid is ruled while the camera is moving. */
private const val GraticuleMarginWhileMoving = 1.5

/** Zoom difference above which the map counts as zoomed away from the ruled zoom. */
private const val ZoomHideLevels = 0.01

/**
 * The result of running [reruled] over the current frame: the [RuledGrid] that should now be drawn.
 *
 * A new grid is ruled when the visible bounds leave the ruled [RuledGrid.coverage], or when the bounds
 * need a different step and the camera is not moving. The new coverage is the visible bounds inflated by
 * [GraticuleMarginWhileMoving] while the camera moves and by [GraticuleMargin] otherwise.
 * [RuledGrid.ruledZoom] is updated to [zoom] unless the camera is moving and the grid was kept.
 *
 * Returns an empty grid when it should not be shown (null [bounds] or layer disabled).
 */
internal fun RuledGrid.reruled(
    bounds: GeoBounds?,
    notation: GridNotation,
    enabled: Boolean,
    zoom: Double,
    cameraMoving: Boolean,
    withholdWhileZooming: Boolean,
    zoomedAway: Boolean,
): RuledGrid {
    // A fresh grid drops coverage and zoom, so the next enabled frame with bounds always rules
    // anew.
    if (!enabled || bounds == null) return RuledGrid()

    // While zooming away with the camera in motion, keep the current grid but mark it withheld.
    if (withholdWhileZooming && cameraMoving && zoomedAway) return copy(withheld = true)

    // Re-rule when the visible window has drifted off the ruled coverage; a different
    // step is only applied once the camera has stopped.
    val inCoverage = coverage?.contains(bounds) == true
    // Data-class equality: equal major and minor steps count as the same step.
    val stepStillRight = graticule?.deltas == gridDeltasFor(bounds, notation)
    // Null coverage counts as out of coverage, so the first frame always rules a grid.
    val regenerate = !inCoverage || (!stepStillRight && !cameraMoving)

    var nextGraticule = graticule
    var nextCoverage = coverage

    if (regenerate) {
        // The wider margin while moving lets panning stay inside the coverage longer before
        // re-ruling.
        val inflatedBounds = bounds.inflatedBy(if (cameraMoving) GraticuleMarginWhileMoving else GraticuleMargin)
        nextCoverage = inflatedBounds
        nextGraticule = createGraticule(bounds, notation, inflatedBounds)
    }

    // Withheld clears on every path past the zoom check; ruled zoom holds only while moving over a
    // kept grid.
    return copy(
        graticule = nextGraticule,
        coverage = nextCoverage,
        ruledZoom = if (regenerate || !cameraMoving) zoom else ruledZoom,
        withheld = false,
    )
}

/**
 * Whether the map has zoomed away from where the grid was ruled, by more than [ZoomHideLevels].
 */
internal fun RuledGrid.hasZoomedAwayFrom(zoom: Double): Boolean =
    ruledZoom?.let { kotlin.math.abs(zoom - it) > ZoomHideLevels } == true
