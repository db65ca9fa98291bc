package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.AffineTransformationBuilder

/**
 * Create builders for instances of [AffineTransformationBuilder].
 *
 * @param src The source points, 2D or 3D.
 * @param dest The destination points, 2D or 3D.
 */
class AffineTransformationBuilders(private val src: List<Coordinate>, private val dest: List<Coordinate>) {

    /**
     * Every builder method indexes src and dest in parallel and relies on these checks having
     * passed.
     */
    init {
        require(src.size == dest.size) { "Size of src and dest must be identical." }
        require(src.size >= 2) { "Size of src and dest must be >= 2." }
    }

    /**
     * Returns the default transformation depending on the number of high points (i.e. 2D or 3D Coordinates) contained
     * in [src].
     *
     * ```
     * -  2 high points -> [translateScaleAffineTransformation] or
     *                     [translateUniScaleRotateTransformation],
     *                     depending on [twoPointAffineType]
     * -  3 high points -> [generalAffineTransformation]
     * - >3 high points -> [leastSquaresAffineTransformation]
     * ```
     *
     *
     * Except of the 2-high point case this is a no-brainer. In this case you will
     * have to provide an argument for [twoPointAffineType], except you want to be fine with using a
     * [TranslateScaleTransformationBuilder].
     *
     * @param twoPointAffineType For the case that two points are given.
     *
     * @return The corresponding instance of [AffineTransformation].
     */
    fun defaultAffineTransformation(
        twoPointAffineType: TwoPointAffineType? = null
    ) = when {
        // With two points, a null type falls back to TranslateScale.
        src.size == 2 -> {
            when (twoPointAffineType) {
                null, TwoPointAffineType.TranslateScale -> {
                    translateScaleAffineTransformation()
                }
                TwoPointAffineType.TranslateUniScaleRotate -> {
                    translateUniScaleRotateTransformation()
                }
            }
        }
        src.size == 3 -> {
            // With three points, a two-point type is rejected with IllegalArgumentException. With
            // more than three points the argument is ignored.
            require(twoPointAffineType == null)
            generalAffineTransformation()
        }
        else -> {
            leastSquaresAffineTransformation()
        }
    }

    /**
     * Returns a properly constructed [AffineTransformationBuilder] decorated instance to construct an
     * [AffineTransformation] comprising scaling and translation on the basis of two point pairs.
     *
     * @return The resulting [AffineTransformation].
     */
    fun translateScaleAffineTransformation(): AffineTransformation {
        require(src.size == 2) { "Size of src and dest must be == 2." }
        return TranslateScaleTransformationBuilder(src, dest).transformation
    }

    /**
     * Returns a properly constructed [AffineTransformationBuilder] decorated instance to construct an
     * [AffineTransformation] comprising of rotation, uniform (!) scaling and translation on the basis of two
     * point pairs.
     *
     * @return The resulting [AffineTransformation].
     */
    fun translateUniScaleRotateTransformation(): AffineTransformation {
        require(src.size == 2) { "Size of src and dest must be == 2." }
        return TranslateUniScaleRotateTransformationBuilder(src, dest).transformation
    }

    /**
     * Returns the standard [AffineTransformationBuilder] transformation
     * based on non-collinear source and destination.
     *
     * @return The resulting [AffineTransformation].
     */
    fun generalAffineTransformation(): AffineTransformation {
        require(src.size == 3) { "Size of src and dest must be == 3." }
        // JTS returns a null transformation when the three source points are collinear, so such
        // input throws NullPointerException here.
        return AffineTransformationBuilder(
            src[0], src[1], src[2], dest[0], dest[1], dest[2]
        ).transformation!!
    }

    /**
     * Returns a properly constructed [AffineTransformationBuilder] decorated instance to construct an
     * [AffineTransformation] comprising of least square estimation of the affine transformation matrix based on
     * three or more source and destination point pairs.
     *
     * @return The resulting [AffineTransformation].
     */
    fun leastSquaresAffineTransformation(): AffineTransformation {
        // Three points are accepted here as well, although defaultAffineTransformation routes
        // exactly three points to generalAffineTransformation.
        require(src.size >= 3) { "Size of src and dest must be >= 3." }
        return LeastSquaresTransformationBuilder(src, dest).transformation
    }

}
