package de.zalrarix.kts.support.affine

/**
 * The kind of an affine transformation between control points.
 */
enum class AffineType {
    TranslateScale,
    TranslateUniScaleRotate,
    General,
}
