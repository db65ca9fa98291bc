/*
 * Fits an affine transformation to three or more point pairs by least squares. Each source point
 * becomes a row [x, y, 1] of u and each destination point a row of v; a QR solve of u·X = v yields
 * a 3×3 X, and its transpose supplies the two rows of the affine matrix. z ordinates are ignored.
 */
package de.zalrarix.kts.support.affine

import de.zalrarix.kts.support.math3.linear.Array2DRowRealMatrix
import de.zalrarix.kts.support.math3.linear.QRDecomposition
import de.zalrarix.kts.support.math3.linear.RealMatrix
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

class LeastSquaresTransformationBuilder(src: List<Coordinate>, dest: List<Coordinate>) {

    val transformation: AffineTransformation

    init {
        // size must be > 2, else we can do it by hand ...
        require(src.size == dest.size)
        require(src.size >= 3)
        val u: RealMatrix = Array2DRowRealMatrix(src.size, 3)
        val v: RealMatrix = Array2DRowRealMatrix(src.size, 3)
        for (i in src.indices) {
            val uPt = src[i]
            val vPt = dest[i]
            insertPoint2DInMatrix(u, uPt, i)
            insertPoint2DInMatrix(v, vPt, i)
        }
        val solver = QRDecomposition(u).solver
        // After transposing, row 0 holds m00, m01, m02 and row 1 holds m10, m11, m12; row 2 is not
        // used.
        val m = solver.solve(v).transpose().data
        this.transformation = AffineTransformation(
            normalizeNull(m[0][0]),
            normalizeNull(m[0][1]),
            normalizeNull(m[0][2]),
            normalizeNull(m[1][0]),
            normalizeNull(m[1][1]),
            normalizeNull(m[1][2])
        )
    }


    // turns -0.0 into 0.0
    private fun normalizeNull(value: Double) = if (value == -0.0) 0.0 else value

    private fun insertPoint2DInMatrix(m: RealMatrix, pt: Coordinate, row: Int) {
        m.setEntry(row, 0, pt.x)
        m.setEntry(row, 1, pt.y)
        // This constant column lets the solve find the translation terms m02 and m12.
        m.setEntry(row, 2, 1.0)
    }
}
