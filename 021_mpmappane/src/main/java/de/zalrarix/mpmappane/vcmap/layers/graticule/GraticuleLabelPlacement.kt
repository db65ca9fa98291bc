package de.zalrarix.mpmappane.vcmap.layers.graticule

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

private val TopAndBottom = setOf(GridLabelEdge.TOP, GridLabelEdge.BOTTOM)
private val LeftAndRight = setOf(GridLabelEdge.LEFT, GridLabelEdge.RIGHT)

/**
 * Clips the segment [from]-[to] to the pane of [width] x [height] (Liang-Barsky);
 * null when the segment lies fully outside the pane.
 */
fun clipToPane(
    from: PanePoint,
    to: PanePoint,
    width: Double,
    height: Double,
): Pair<PanePoint, PanePoint>? {
    val dx = to.x - from.x
    val dy = to.y - from.y
    var near = 0.0
    var far = 1.0
    val edges = doubleArrayOf(-dx, dx, -dy, dy) // the segment's direction against each of the four edges
    val ledges = doubleArrayOf(from.x, width - from.x, from.y, height - from.y) // how far inside each
    for (i in 0 until 4) {
        if (edges[i] == 0.0) {
            if (ledges[i] < 0) return null // parallel to this edge and outside it
        } else {
            val t = ledges[i] / edges[i]
            // A negative direction means the segment enters across this edge as t grows, so t can
            // only raise the entry. A positive one means it leaves, so t can only lower the exit.
            if (edges[i] < 0) {
                // The exit would come before the entry, so the segment misses the pane.
                if (t > far) return null
                if (t > near) near = t
            } else {
                if (t < near) return null
                if (t < far) far = t
            }
        }
    }
    // A segment starting inside keeps near at 0 and so keeps its own start point.
    return PanePoint(from.x + near * dx, from.y + near * dy) to
        PanePoint(from.x + far * dx, from.y + far * dy)
}

/**
 * The rectangle a label centre may take: the pane shrunk by [margin], by the top and
 * bottom insets and by half the label room [roomX] x [roomY].
 */
fun labelRoom(
    width: Double,
    height: Double,
    insetTop: Double,
    insetBottom: Double,
    margin: Double,
    roomX: Double,
    roomY: Double,
): LabelRoom =
    LabelRoom(
        PanePoint(margin + roomX / 2, insetTop + margin + roomY / 2),
        PanePoint(width - margin - roomX / 2, height - insetBottom - margin - roomY / 2),
    )

/**
 * The first point of the ray [at] `+ t·along` (t ≥ 0) that lies within the [low]-[high]
 * rectangle - [at] itself when it already does, null when the ray never enters it.
 * [along] is a direction of any non-zero length. An axis on which the rectangle is empty
 * does not restrict the result.
 */
fun labelCentre(
    at: PanePoint,
    along: PanePoint,
    low: PanePoint,
    high: PanePoint,
): PanePoint? {
    var tMin = 0.0
    // This stands for no upper limit on t, because the path is a ray and not a segment.
    var tMax = Double.MAX_VALUE
    val p = doubleArrayOf(at.x, at.y)
    val d = doubleArrayOf(along.x, along.y)
    val lo = doubleArrayOf(low.x, low.y)
    val hi = doubleArrayOf(high.x, high.y)
    for (axis in 0 until 2) {
        if (lo[axis] > hi[axis]) continue // an empty range on this axis tightens nothing
        if (d[axis] == 0.0) {
            if (p[axis] < lo[axis] || p[axis] > hi[axis]) return null // parallel to the slab and outside it
        } else {
            val t1 = (lo[axis] - p[axis]) / d[axis]
            val t2 = (hi[axis] - p[axis]) / d[axis]
            // This is the slab method. Each axis narrows t to the interval where the ray is
            // between lo and hi, whichever way it points.
            tMin = max(tMin, min(t1, t2))
            tMax = min(tMax, max(t1, t2))
        }
    }
    if (tMin > tMax) return null
    // tMin stays 0 when at is already inside, so at itself is returned.
    return PanePoint(at.x + tMin * along.x, at.y + tMin * along.y)
}

/** The [GridLabelEdge] this point lies against within [tolerance], null when it is at no edge. */
fun PanePoint.edgeOf(
    width: Double,
    height: Double,
    tolerance: Double,
): GridLabelEdge? =
    when {
        // x is tested first, so a point near a corner counts as LEFT or RIGHT.
        x <= tolerance -> GridLabelEdge.LEFT
        x >= width - tolerance -> GridLabelEdge.RIGHT
        y <= tolerance -> GridLabelEdge.TOP
        y >= height - tolerance -> GridLabelEdge.BOTTOM
        else -> null
    }

/** Whether this point sits at [edge] of the [low]-[high] rectangle, within [slack]. */
fun PanePoint.staysAgainst(
    edge: GridLabelEdge,
    low: PanePoint,
    high: PanePoint,
    slack: Double,
): Boolean =
    when (edge) {
        // Only the inner side is bounded, so a point past the edge still counts as against it.
        GridLabelEdge.LEFT -> x <= low.x + slack
        GridLabelEdge.RIGHT -> x >= high.x - slack
        GridLabelEdge.TOP -> y <= low.y + slack
        GridLabelEdge.BOTTOM -> y >= high.y - slack
    }

/**
 * Whether this point sits at [edge] and, along that edge, at least a label's extent
 * ([labelHeight] on the left and right edges, [labelWidth] on the top and bottom ones)
 * away from both corners, all within [slack].
 */
fun PanePoint.belongsOnlyTo(
    edge: GridLabelEdge,
    low: PanePoint,
    high: PanePoint,
    labelWidth: Double,
    labelHeight: Double,
    slack: Double,
): Boolean {
    if (!staysAgainst(edge, low, high, slack)) return false
    return when (edge) {
        GridLabelEdge.LEFT, GridLabelEdge.RIGHT -> {
            // Example: low.y 20, high.y 580 and labelHeight 30 allow y from 50 to 550.
            y >= low.y + labelHeight - slack && y <= high.y - labelHeight + slack
        }

        GridLabelEdge.TOP, GridLabelEdge.BOTTOM -> {
            x >= low.x + labelWidth - slack && x <= high.x - labelWidth + slack
        }
    }
}

/**
 * The pair of pane edges the lines of [axis] end at: meridians at the top and bottom,
 * parallels at the left and right. A view turned by about a quarter or three quarters
 * of a turn swaps the pair.
 */
fun bordersFor(
    axis: GridAxis,
    bearingDegrees: Double,
): Set<GridLabelEdge> {
    val quarters = quarterTurns(signedBearing(bearingDegrees))
    // An odd number of quarter turns swaps the edges each axis meets.
    val turnedSideways = quarters % 2 == 1
    // != acts as exclusive-or here. Meridians on a straight view, or parallels on a sideways one,
    // end at the top and bottom.
    return if ((axis == GridAxis.MERIDIAN) != turnedSideways) TopAndBottom else LeftAndRight
}

/**
 * The pane edge this line's [end] (0 for the first end) faces, in a view turned by
 * [bearingDegrees].
 */
fun GraticuleLine.edgeFacedAt(
    end: Int,
    bearingDegrees: Double,
): GridLabelEdge {
    val border = bordersFor(axis, bearingDegrees)
    // The view turns clockwise with the bearing. Half a turn, or a quarter turn anticlockwise for a
    // meridian (south to north) and clockwise for a parallel (west to east), brings the first end
    // to the top or right edge.
    val bearing = signedBearing(bearingDegrees)
    val quarters = quarterTurns(bearing)
    val reversed = quarters == 2 || (quarters == 1 && (bearing < 0) == (axis == GridAxis.MERIDIAN))
    val first = (end == 0) != reversed
    // This compares by set equality, so bordersFor must keep returning these same two sets.
    return if (border == TopAndBottom) {
        if (first) GridLabelEdge.BOTTOM else GridLabelEdge.TOP
    } else {
        if (first) GridLabelEdge.LEFT else GridLabelEdge.RIGHT
    }
}

/** The nearest whole number of quarter turns, 0 to 2, either way, of a [signed] bearing. */
private fun quarterTurns(signed: Double): Int =
    // Example: bearing 100 gives (100 + 45) / 90 = 1.61, truncated to 1. The cut-over falls at 45°
    // and 135°, so 45 already counts as one quarter turn.
    ((abs(signed) + 45.0) / 90.0).toInt()

/** Folds any bearing into [-180°, +180°]. */
fun signedBearing(degrees: Double): Double {
    // Kotlin's % keeps the dividend's sign, so d lies in (-360, 360). For example, -270 folds to
    // 90, and 540 stays at 180.
    val d = degrees % 360.0
    return when {
        d > 180 -> d - 360
        d < -180 -> d + 360
        else -> d
    }
}

/**
 * The angle an inline label is drawn at: the screen angle of [along] in degrees, turned
 * by 180° into [-90, 90) so the text never reads upside down.
 */
fun inlineLabelAngle(along: PanePoint): Double {
    // atan2 gives (-180, 180]. A value of 135 turns to -45, and exactly 90 becomes -90.
    val degrees = atan2(along.y, along.x) * 180.0 / PI
    return when {
        degrees >= 90.0 -> degrees - 180.0
        degrees < -90.0 -> degrees + 180.0
        else -> degrees
    }
}

/**
 * The diagonal of a [width] x [height] box: the largest extent the box can take at any
 * rotation.
 */
fun turnedLabelExtent(
    width: Double,
    height: Double,
): Double = hypot(width, height)
