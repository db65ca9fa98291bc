/*
 * Builds control point pairs by sending five pixel positions through a known chart transformation.
 * It then fits transformations to two, three and five pairs and prints where each one sends pixel
 * (1000, 1000), together with its decomposition, so each fit can be compared with the exact chart
 * value. Finally the classifier is given three pairs produced by known transformations and prints
 * the type it finds.
 */
package examples

import de.zalrarix.kts.support.affine.AffineDecomposition
import de.zalrarix.kts.support.affine.AffineTransformationBuilders
import de.zalrarix.kts.support.affine.AffineTransformationClassifier
import de.zalrarix.kts.support.affine.TwoPointAffineType
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

/** Support library (017): affine transformations fitted to control points of a scanned chart (pixels -> lon/lat). */
fun main() {
    // Pixel positions of marked points on a scan and their map coordinates (lon, lat).
    val pixels = listOf(Coordinate(120.0, 80.0), Coordinate(1880.0, 1320.0), Coordinate(150.0, 1290.0),
        Coordinate(1700.0, 200.0), Coordinate(990.0, 700.0))
    // JTS takes the values in the order m00, m01, m02, m10, m11, m12, so pixel (1000, 1000) maps
    // to 0.5 + 0.02 + 8 = 8.52 and 0.01 − 0.4 + 50.5 = 50.11.
    val chart = AffineTransformation(0.0005, 0.00002, 8.0, 0.00001, -0.0004, 50.5)
    val lonLat = pixels.map { chart.transform(it, Coordinate()) }

    fun show(label: String, t: AffineTransformation) {
        val p = t.transform(Coordinate(1000.0, 1000.0), Coordinate())
        println("$label: pixel (1000, 1000) -> %.5f, %.5f   %s".format(p.x, p.y, AffineDecomposition(t)))
    }

    show("2 points, translate + scale", AffineTransformationBuilders(pixels.take(2), lonLat.take(2)).defaultAffineTransformation())
    show("2 points, translate + uniform scale + rotate",
        AffineTransformationBuilders(pixels.take(2), lonLat.take(2)).defaultAffineTransformation(TwoPointAffineType.TranslateUniScaleRotate))
    show("3 points, general", AffineTransformationBuilders(pixels.take(3), lonLat.take(3)).defaultAffineTransformation())
    // The offsets depend on the index: pair 0 is unchanged, pair 1 moves by +0.0002 in x and
    // −0.0001 in y, and pair 2 moves by −0.0002 in y only.
    val noisy = lonLat.mapIndexed { i, c -> Coordinate(c.x + (i % 2) * 0.0002, c.y - (i % 3) * 0.0001) }
    show("5 points, least squares", AffineTransformationBuilders(pixels, noisy).defaultAffineTransformation())
    println("exact chart transformation at (1000, 1000): ${chart.transform(Coordinate(1000.0, 1000.0), Coordinate())}")

    val three = pixels.take(3)
    for ((name, t) in listOf(
        "scaled" to AffineTransformation.scaleInstance(0.001, 0.002).translate(8.0, 50.0),
        "rotated" to AffineTransformation.rotationInstance(0.3).scale(0.001, 0.001),
        "sheared chart" to chart,
    )) {
        val classifier = AffineTransformationClassifier(three, three.map { t.transform(it, Coordinate()) })
        println("$name: ${classifier.affineType}, built from ${classifier.src.size} point pairs")
    }
}
