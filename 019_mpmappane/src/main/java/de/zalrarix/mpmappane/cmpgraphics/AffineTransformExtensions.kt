/*
 * Converts a JTS affine transformation into a Compose 4x4 matrix and derives a single scale factor
 * from it. Both functions read the six entries that JTS exposes through matrixEntries.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Matrix
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.matrixEntries
import kotlin.math.abs
import kotlin.math.sqrt

private fun DoubleArray.toMatrix(): Matrix = FloatArray(size = 16).apply {
    // Column-major 4x4 matrix built from the affine entries [m00, m01, m02, m10, m11, m12]
    this[0] = this@toMatrix[0].toFloat()
    // Compose stores the matrix column by column, so m10 goes in the first column's second slot
    // and not at index 3.
    this[1] = this@toMatrix[3].toFloat()
    this[2] = 0f
    this[3] = 0f
    this[4] = this@toMatrix[1].toFloat()
    this[5] = this@toMatrix[4].toFloat()
    this[6] = 0f
    this[7] = 0f
    this[8] = 0f
    this[9] = 0f
    this[10] = 1f
    this[11] = 0f
    // The translation terms m02 and m12 go in the fourth column, at indices 12 and 13.
    this[12] = this@toMatrix[2].toFloat()
    this[13] = this@toMatrix[5].toFloat()
    this[14] = 0f
    this[15] = 1f
}.let {
    Matrix(values = it)
}

fun AffineTransformation.toMatrix(): Matrix =
    matrixEntries.toMatrix()

fun AffineTransformation.scaleFactor(): Double {
    val m = matrixEntries
    // This is the square root of the absolute determinant of the 2x2 linear part. For example, a
    // scale of 2 in x and 8 in y gives sqrt(16) = 4, and mirroring does not change the result.
    return sqrt(abs(m[0]*m[4] - m[1]*m[3]))
}
