@file:JvmName("PointCloudElevationKt")

package de.valvilor.maptools.converter.core.elevation

import kotlin.math.cos

// 111320 m per degree of latitude, scaled by cos(latitude) for longitude
internal fun latitudeDegreesToMeters(degrees: Double): Double = degrees * 111_320.0

/**
 * Shrinks toward zero at the poles; at 60° one degree is 55,660 m.
 */
internal fun longitudeDegreesToMeters(degrees: Double, latitude: Double): Double =
    degrees * 111_320.0 * cos(latitude * Math.PI / 180.0)
