package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

/**
 * A decorated instance that can be used to construct an [AffineTransformation] consisting of scale and translate
 * operations that transform two pairs of 2D coordinates, given by source and destination.
 *
 * Demands for a non-collinear reference system as usual.
 *
 * Kind of like the [AffineTransformationBuilder], which is based upon a trick from the general case in
 * which three point pairs are given. In the case of only two point pairs this will actually be sufficient.
 * As provided by this class.
 *
 * This is useful when points on two opposite corners of a tile are known.
 *
 * @param src0 Source coordinate, 2D point pair one. Accepts 3D Coordinates but uses only the ordinates [0] and [1].
 * @param src1 Source coordinate, 2D point pair two. Accepts 3D Coordinates but uses only the ordinates [0] and [1].
 * @param dest0 Destination coordinate, 2D point pair one. Accepts 3D Coordinates but uses only the ordinates [0] and
 * [1].
 * @param dest1 Destination coordinate, 2D point pair two. Accepts 3D Coordinates but uses only the ordinates [0] and
 * [1].
 *
 */

class TranslateScaleTransformationBuilder(
    src0: Coordinate, src1: Coordinate, dest0: Coordinate, dest1: Coordinate
) {

    val transformation: AffineTransformation

    init {
        val a = src0.x
        val b = src0.y
        val c = src1.x
        val d = src1.y
        val e = dest0.x
        val f = dest0.y
        val g = dest1.x
        val h = dest1.y
        // source .... destination
        // a           e
        //  c         g
        //
        // b           f
        //  d         h
        val mx = (g - e) / (c - a)
        // The source points must differ in both x and y. Equal x or y divides by zero and yields
        // an infinite or NaN factor instead of an exception.
        val my = (h - f) / (d - b)
        val nx = e - a * mx
        val ny = f - b * my
        // Only the diagonal and the translation are set, so the result has no rotation and no
        // shear.
        transformation = AffineTransformation(mx, 0.0, nx, 0.0, my, ny)
    }

    /**
     * @param src The source points, exactly two.
     * @param dest The destination points, over 'there', must match the size of [src].
     */
    constructor(src: List<Coordinate>, dest: List<Coordinate>) : this(src[0], src[1], dest[0], dest[1]) {
        // These checks run after the primary constructor has already read index 1, so a shorter
        // list fails with IndexOutOfBoundsException first.
        require(src.size == dest.size)
        require(src.size == 2)
    }

}
