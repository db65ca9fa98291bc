package de.zalrarix.kts.support.affine

/**
 * The transformations that two control-point pairs determine.
 */
enum class TwoPointAffineType {
    TranslateScale,
    TranslateUniScaleRotate,
}
