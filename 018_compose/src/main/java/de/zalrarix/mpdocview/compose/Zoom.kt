package de.zalrarix.mpdocview.compose

import kotlin.math.sqrt

/** The zoom-in step: two steps double the scaling. */
val SQRT_TWO = sqrt(2.0)

/** The zoom-out step. */
val ONE_OVER_SQRT_TWO = 1.0 / SQRT_TWO

/** Refits [document] inside its display after a size change, while autofit is on. */
fun autoFitInView(document: Document) {
    if (document.autofitEnabled) document.fitInView()
}
