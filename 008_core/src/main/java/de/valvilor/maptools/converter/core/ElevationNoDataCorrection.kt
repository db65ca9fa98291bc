/*
 * Records extra nodata values found by a sample count, together with the raster's value range, and
 * rejects empty, non-finite or inconsistent figures at construction.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.abs

data class ElevationNoDataCorrection(
    val additionalNoDataValues: List<Double>,
    val inspectedSamples: Int,
    val matchingSamples: Int,
    val metadataMinimum: Double,
    val metadataMaximum: Double,
) {
    init {
        require(additionalNoDataValues.isNotEmpty()) {
            "Mindestens ein zusätzlicher NoData-Wert ist erforderlich."
        }
        // abs(x) <= Double.MAX_VALUE is false for NaN and both infinities, so this check admits
        // only finite values.
        require(additionalNoDataValues.all { abs(it) <= Double.MAX_VALUE }) {
            "Zusätzliche NoData-Werte müssen endlich sein."
        }
        // At least one sample must match, and no more may match than were inspected, e.g. 3 of 10
        // passes but 0 of 10 fails.
        require(inspectedSamples > 0 && matchingSamples in 1..inspectedSamples) {
            "Die NoData-Stichprobe ist ungültig."
        }
        require(
            abs(metadataMinimum) <= Double.MAX_VALUE &&
                abs(metadataMaximum) <= Double.MAX_VALUE &&
                metadataMinimum <= metadataMaximum,
        ) {
            "Der TIFF-Wertebereich ist ungültig."
        }
    }
}
