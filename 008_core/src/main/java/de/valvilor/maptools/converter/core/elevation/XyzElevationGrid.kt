/*
 * Converts degrees to approximate spherical metres; longitude is scaled by cos(latitude), so one
 * degree at 60° gives about 55,660 m.
 */
package de.valvilor.maptools.converter.core.elevation

import kotlin.math.PI
import kotlin.math.cos

internal const val SPHERICAL_METERS_PER_DEGREE = 111_320.0

internal fun latitudeDegreesToMeters(degrees: Double): Double =
    degrees * SPHERICAL_METERS_PER_DEGREE

internal fun longitudeDegreesToMeters(degrees: Double, latitude: Double): Double =
    degrees * SPHERICAL_METERS_PER_DEGREE *
        cos(latitude * PI / 180.0)
