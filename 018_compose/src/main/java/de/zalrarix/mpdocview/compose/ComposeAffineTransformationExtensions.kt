package de.zalrarix.mpdocview.compose

import androidx.compose.ui.graphics.Matrix
import org.locationtech.jts.geom.util.AffineTransformation
import org.locationtech.jts.geom.util.matrixEntries

/**
 * Builds the Compose companion [Matrix] from the six [AffineTransformation] matrix entries.
 */
fun asMatrix(m: DoubleArray): Matrix {
    // Entries are row-major m00, m01, m02, m10, m11, m12; any other size throws.
    require(m.size == 6)
    // Compose stores 4x4 matrices column-major, so each row of the affine matrix is spread across
    // columns. The translation goes into column 3, and z is left unchanged.
    return Matrix(
        values = floatArrayOf(
            m[0].toFloat(), m[3].toFloat(), 0f, 0f, // Column 0 (!)
            m[1].toFloat(), m[4].toFloat(), 0f, 0f, // Column 1 (!)
            0f, 0f, 1f, 0f, // Column 2 (!)
            m[2].toFloat(), m[5].toFloat(), 0f, 1f // Column 3 (!) [homogenous]
        )
    )
}

/**
 * Extension function to get the Compose companion [Matrix] of these [AffineTransformation] matrix entries.
 */
fun DoubleArray.toMatrix(): Matrix =
    asMatrix(this)

/**
 * Extension function to get the Compose companion [Matrix] for the
 * affine transformation matrix defined by this [AffineTransformation].
 * Compose Matrices are represented column-wise, so in column-major layout.
 */
fun AffineTransformation.toMatrix(): Matrix =
    asMatrix(matrixEntries)
