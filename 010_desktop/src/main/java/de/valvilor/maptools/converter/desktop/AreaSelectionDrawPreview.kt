/*
 * Binds one canvas transform into a (latitude, longitude) to screen-offset function.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.geometry.Offset

internal fun drawPreviewPointFunction(
    transform: MapCanvasTransform
): (Double, Double) -> Offset = { latitude, longitude ->
    drawPreviewPoint(
        transform,
        latitude,
        longitude
    )
}
