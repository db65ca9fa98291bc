package de.zalrarix.kts.support.affine

import org.locationtech.jts.geom.util.AffineTransformation
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A helper class to decompose given [AffineTransformation] into named components: scale x, scale y, shear, rotation in
 * degrees and translate x/y (see field names below).
 *
 * The decomposition solely for the purpose of getting a feeling for what's happening.
 */
class AffineDecomposition(affineTransformation: AffineTransformation) {

    /**
     * JTS returns the entries row by row as m00, m01, m02, m10, m11, m12, so indices 2 and 5 are
     * the translation.
     */
    private val m = affineTransformation.matrixEntries

    val tx = m[2]
    val ty = m[5]
    val scaleX: Double
    val scaleY: Double
    val shear: Double
    val rotDeg: Double

    init {
        // scaleX and rotation by m_00 / m_10; rotation: RAD --> DEG:
        scaleX = sqrt(m[0] * m[0] + m[3] * m[3])
        val rot = atan2(m[3], m[0])
        // The angle lies in (-180, 180] because atan2 returns (-PI, PI]; for example, m00 = 0 and
        // m10 = 1 give 90.
        rotDeg = 180.0 * rot / PI

        // msy = m_01 * cos(rot) + m_11 * sin(rot) is the shear part scaled by scaleY;
        // scaleY is then taken from m_01 or m_11, whichever divides by the larger of sin(rot) / cos(rot)
        val sin = sin(rot)
        val cos = cos(rot)
        val msy = m[1] * cos + m[4] * sin
        scaleY = if (abs(sin) > 0.5) {
            // avoid dividing by a small cos(rot)
            (msy * cos - m[1]) / sin
        } else {
            (m[4] - msy * sin) / cos
        }
        // A singular matrix gives scaleY = 0, which makes shear infinite or NaN.
        shear = msy / scaleY
    }

    override fun toString() =
        """[tx=$tx, ty=$ty, scaleX=$scaleX, scaleY=$scaleY, shear=$shear, rotDeg=$rotDeg]"""

}
