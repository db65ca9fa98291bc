package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import kotlin.math.absoluteValue

/**
 * Recognizes the type of the [AffineTransformation] to be built given the source and the destination [Coordinate]s.
 *
 * ```
 * 2 points -->
 *  ... points: src[0], src[1] to dest[0], dest[1]
 *  ... affine transformation type -> AffineType.TranslateScale or AffineType.TranslateUniScaleRotate (given by hand)
 * 3 points -->
 *  transformation type classified from the decomposition of the general transformation
 *  ... AffineType.TranslateScale or AffineType.TranslateUniScaleRotate -> points: src[0], src[1] to dest[0], dest[1]
 *  ... AffineType.General -> points: src[0], src[1], src[2] to dest[0], dest[1], dest[2]
 * ```
 *
 * The actually used [sources/destinations][src/dest] are optimized accordingly (less CPU cycles for simpler
 * transformations ... ).
 *
 * The only thing you have to do afterward is
 *
 * ```
 * val trafo = AffineTransformationClassifier(src, dest).trafo
 * ```
 *
 * @property affineType The computed affine type.
 * @property src The possibly reduced source coordinates
 * @property dest The possibly reduced destination coordinates
 * @property trafo The computed [AffineTransformation].
 *
 */
class AffineTransformationClassifier private constructor() {

    /**
     * Both public constructors assign all four properties, so none of them is read uninitialised
     * after construction.
     */
    lateinit var affineType: AffineType
        private set

    lateinit var src: List<Coordinate>
        private set

    lateinit var dest: List<Coordinate>
        private set

    lateinit var trafo: AffineTransformation
        private set

    private companion object {
        /**
         * This is an absolute tolerance, applied unchanged to the shear, to the rotation in
         * degrees and to the scale difference.
         */
        val eps = 1e-12
    }

    /**
     * Constructs an instance of this class for the given [affineType] without classification of supplied source and
     * destination [Coordinate]s.
     *
     * Very similar to the corresponding constructor of the [AffineTransformationBuilder]. kind of
     *
     * @param src Source points, exactly two.
     * @param dest Destination points, over 'there', must match the size of [src].
     * @param affineType [AffineType.TranslateScale] or [AffineType.TranslateUniScaleRotate], given by hand.
     */
    constructor(
        src: List<Coordinate>,
        dest: List<Coordinate>,
        affineType: AffineType
    ) : this() {
        require(src.size == dest.size)
        require(src.size == 2)
        // AffineType.General is rejected because this constructor has only two point pairs.
        require(affineType == AffineType.TranslateScale || affineType == AffineType.TranslateUniScaleRotate)
        val builders = AffineTransformationBuilders(src, dest)
        trafo = if (affineType == AffineType.TranslateScale)
            builders.translateScaleAffineTransformation()
        else
            builders.translateUniScaleRotateTransformation()
        this.affineType = affineType
        this.src = src
        this.dest = dest
    }

    /**
     * Constructs an instance of this class.
     *
     * As it is kind of generic it can't tell up front what might be needed. So it classifies the supplied source
     * and destination [Coordinate]s for their affine type, tries to find the least coordinates to be needed for the
     * actual transformation, builds the transformation and returns it in [trafo].
     *
     * Very similar to the corresponding constructor of the [AffineTransformationBuilder]. kind of
     *
     * @param src Source points, exactly three.
     * @param dest Destination points, over 'there', must match the size of [src].
     */
    constructor(
        src: List<Coordinate>,
        dest: List<Coordinate>
    ) : this() {
        require(src.size == dest.size)
        require(src.size == 3)
        val builders = AffineTransformationBuilders(src, dest)
        // The general three-point transformation is kept as trafo even when the type is reduced
        // later. Only src and dest shrink, and trafo is not rebuilt from them.
        trafo = builders.generalAffineTransformation()
        val decomp = AffineDecomposition(trafo)
        // This check runs first, so a transformation with no rotation, including a uniform scale,
        // is classified TranslateScale rather than TranslateUniScaleRotate.
        if (decomp.shear.absoluteValue < eps && decomp.rotDeg.absoluteValue < eps) {
            this.affineType = AffineType.TranslateScale
            // subList returns a view that is backed by the caller's list, not a copy.
            this.src = src.subList(0, 2)
            this.dest = dest.subList(0, 2)
        } else if (decomp.shear.absoluteValue < eps &&
            (decomp.scaleX - decomp.scaleY).absoluteValue < eps
        ) {
            // Any rotation is accepted here as long as the two scales match within eps.
            this.affineType = AffineType.TranslateUniScaleRotate
            this.src = src.subList(0, 2)
            this.dest = dest.subList(0, 2)
        } else {
            this.affineType = AffineType.General
            this.src = src
            this.dest = dest
        }
    }
}
