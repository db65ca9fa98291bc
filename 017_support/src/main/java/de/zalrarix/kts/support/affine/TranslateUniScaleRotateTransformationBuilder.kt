package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

/**
 * A decorated instance that can be used to construct an [AffineTransformation] consisting of rotation, uniform scale
 * and translation that transform two pairs of 2D coordinates, given by source and destination.
 *
 * Demands for a non-collinear reference system as usual.
 *
 * @param src0 Source coordinate, 2D point pair one. Accepts 3D Coordinates but uses only the ordinates [0] and [1].
 * @param src1 Source coordinate, 2D point pair two. Accepts 3D Coordinates but uses only the ordinates [0] and [1].
 * @param dest0 Destination coordinate, 2D point pair one. Accepts 3D Coordinates but uses only the ordinates [0] and
 * [1].
 * @param dest1 Destination coordinate, 2D point pair two. Accepts 3D Coordinates but uses only the ordinates [0] and
 * [1].
 *
 */
class TranslateUniScaleRotateTransformationBuilder(
    src0: Coordinate, src1: Coordinate, dest0: Coordinate, dest1: Coordinate
) {

    val transformation: AffineTransformation

    init {
        val A = vect(src0, src1)
        val B = vect(dest0, dest1)
        // This is the signed angle from A to B, positive counterclockwise.
        val rotationRad = angleABRad(A, B)
        // If src0 equals src1, A has length zero and the scale becomes infinite or NaN.
        val uniScale = magnitude(B) / magnitude(A)
        val transTrafo1 = AffineTransformation.translationInstance(-src0.x, -src0.y)
        val scaleTrafo = AffineTransformation.scaleInstance(uniScale, uniScale)
        val rotTrafo = AffineTransformation.rotationInstance(rotationRad)
        val transTrafo2 = AffineTransformation.translationInstance(dest0.x, dest0.y)
        // compose applies its argument after the receiver. The steps are: src0 moves to the
        // origin, the result is scaled, then rotated, then moved to dest0. Example: src
        // (0,0),(1,0) to dest (0,0),(0,2) gives scale 2 and 90°, so (1,0) maps to (2,0) and then
        // to (0,2).
        transformation = transTrafo1.compose(scaleTrafo).compose(rotTrafo).compose(transTrafo2)
    }

    /**
     * @param src The source points, exactly two.
     * @param dest The destination points, over 'there', must match the size of [src].
     */
    constructor(src: List<Coordinate>, dest: List<Coordinate>) : this(src[0], src[1], dest[0], dest[1]) {
        // These checks run after the primary constructor has read index 1, so a shorter list fails
        // with IndexOutOfBoundsException first.
        require(src.size == dest.size)
        require(src.size == 2)
    }

    /**
     * atan2(cross, dot) gives the angle in (-PI, PI] and keeps its sign, which acos of the dot
     * product alone would lose.
     */
    private fun angleABRad(A: Coordinate, B: Coordinate) = Math.atan2(cross(A, B), dot(A, B))
    private fun magnitude(p: Coordinate) = Math.sqrt(dot(p, p))
    private fun vect(from: Coordinate, to: Coordinate) = Coordinate(to.x - from.x, to.y - from.y)
    private fun dot(A: Coordinate, B: Coordinate) = A.x * B.x + A.y * B.y
    private fun cross(A: Coordinate, B: Coordinate) = A.x * B.y - A.y * B.x


}
