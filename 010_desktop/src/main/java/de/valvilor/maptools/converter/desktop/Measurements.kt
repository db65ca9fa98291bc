/*
 * Gives Compose a metric, English formatter wherever no provider supplies one.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.staticCompositionLocalOf

val LocalMeasurements = staticCompositionLocalOf {
    MeasurementFormatter(MeasurementSystem.METRIC, AppLanguage.ENGLISH)
}
