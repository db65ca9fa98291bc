/*
 * Fits affine transformations to control-point pairs, classifies them, and splits one into
 * rotation, scale, shear and translation. Expected results come from known transformations applied
 * to the source points, so each fit must reproduce those mappings.
 */
package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AffineJobsTest {
    private fun c(x: Double, y: Double) = Coordinate(x, y)

    private fun assertMaps(t: AffineTransformation, from: Coordinate, to: Coordinate) {
        val r = t.transform(from, Coordinate())
        assertEquals(to.x, r.x, 1e-9)
        assertEquals(to.y, r.y, 1e-9)
    }

    @Test
    fun fitsFromTwoThreeAndMorePointPairs() {
        val src2 = listOf(c(0.0, 0.0), c(10.0, 10.0))
        val dst2 = listOf(c(5.0, 5.0), c(25.0, 15.0))
        // By default, two pairs fit a separate scale and offset per axis. For x, 0→5 and 10→25
        // gives scale 2 and offset 5; for y, scale 1 and offset 5. So (5, 5) maps to (15, 10).
        val ts = AffineTransformationBuilders(src2, dst2).defaultAffineTransformation()
        assertMaps(ts, c(5.0, 5.0), c(15.0, 10.0))

        // Two pairs, uniform scale 2 and a quarter turn: (1,0) goes to (0,2).
        val rot = AffineTransformationBuilders(listOf(c(0.0, 0.0), c(1.0, 0.0)), listOf(c(0.0, 0.0), c(0.0, 2.0)))
            .defaultAffineTransformation(TwoPointAffineType.TranslateUniScaleRotate)
        // A quarter turn counterclockwise with scale 2 sends (0, 1) to (-2, 0).
        assertMaps(rot, c(0.0, 1.0), c(-2.0, 0.0))

        val shear = AffineTransformation(1.0, 0.5, 3.0, 0.0, 2.0, -1.0)
        val src = listOf(c(0.0, 0.0), c(4.0, 0.0), c(0.0, 3.0), c(5.0, 7.0), c(-2.0, 6.0))
        val dst = src.map { shear.transform(it, Coordinate()) }
        // The shear maps (1, 1) to 1 + 0.5 + 3 = 4.5 and 2 - 1 = 1.
        assertMaps(AffineTransformationBuilders(src.take(3), dst.take(3)).defaultAffineTransformation(), c(1.0, 1.0), c(4.5, 1.0))
        // Five pairs, one destination off by a little: the least-squares fit stays close.
        val noisy = dst.toMutableList().also { it[4] = c(it[4].x + 0.01, it[4].y) }
        val ls = AffineTransformationBuilders(src, noisy).defaultAffineTransformation()
        val r = ls.transform(c(1.0, 1.0), Coordinate())
        assertEquals(4.5, r.x, 0.01)
        assertEquals(1.0, r.y, 0.01)

        assertFailsWith<IllegalArgumentException> {
            AffineTransformationBuilders(src.take(3), dst.take(3)).defaultAffineTransformation(TwoPointAffineType.TranslateScale)
        }
        // A single pair is too few to fit anything.
        assertFailsWith<IllegalArgumentException> { AffineTransformationBuilders(src.take(1), dst.take(1)) }
    }

    @Test
    fun classifiesAndDecomposes() {
        val src = listOf(c(0.0, 0.0), c(1.0, 0.0), c(0.0, 1.0))
        fun classify(t: AffineTransformation) = AffineTransformationClassifier(src, src.map { t.transform(it, Coordinate()) })

        val scaled = classify(AffineTransformation.scaleInstance(2.0, 3.0).translate(1.0, 1.0))
        assertEquals(AffineType.TranslateScale, scaled.affineType)
        // The classifier keeps only two of the three pairs when translation and scale suffice. For
        // a general transformation it keeps all three.
        assertEquals(2, scaled.src.size)

        val turned = classify(AffineTransformation.rotationInstance(Math.PI / 6).scale(2.0, 2.0))
        assertEquals(AffineType.TranslateUniScaleRotate, turned.affineType)

        val general = classify(AffineTransformation(1.0, 0.5, 3.0, 0.0, 2.0, -1.0))
        assertEquals(AffineType.General, general.affineType)
        assertEquals(3, general.dest.size)

        // The decomposition recovers the composed parts: a 90 degree turn, scales 2 and 3, no
        // shear, and the translation (4, 5).
        val d = AffineDecomposition(AffineTransformation.scaleInstance(2.0, 3.0).rotate(Math.PI / 2).translate(4.0, 5.0))
        assertEquals(90.0, d.rotDeg, 1e-9)
        assertEquals(2.0, d.scaleX, 1e-9)
        assertEquals(3.0, d.scaleY, 1e-9)
        assertEquals(0.0, d.shear, 1e-9)
        assertEquals(4.0, d.tx, 1e-9)
        assertEquals(5.0, d.ty, 1e-9)
    }
}
