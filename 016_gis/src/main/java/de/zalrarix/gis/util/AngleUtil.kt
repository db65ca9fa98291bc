/*
 * Pure angle helpers: one turns degrees, minutes and seconds into decimal degrees, and the others
 * wrap angles into fixed ranges. None of them shares state.
 */
package de.zalrarix.gis.util

import kotlin.math.abs

/**
 * The sign comes only from deg, so (-12, 30, 0.0) gives -12.5. A negative value with zero degrees
 * cannot be written.
 */
fun toDecimalDegree(deg: Int, min: Int, sec: Double): Double {
    require(min in 0..59) { "Min out of range: $min" }
    require(sec >= 0.0 && sec < 60.0) { "Sec out of range: $sec" }
    return (if (deg >= 0) 1.0 else -1.0) * (abs(deg) + min / 60.0 + sec / 3600.0)
}

fun normalizedLatitude(latDeg: Double): Double {
    // Kotlin % keeps the sign of the dividend. Values past a pole are reflected: 100 gives 80 and
    // -100 gives -80.
    var v = latDeg % 180.0
    v = when {
        v > +90.0 -> +180.0 - v
        v < -90.0 -> -180.0 - v
        else -> v
    }
    return v
}

fun normalizedLongitude(lonDeg: Double): Double {
    // The result lies in [-180, 180], and both ends can occur. For example, 270 gives -90 and 540
    // gives 180.
    var v = lonDeg % 360.0
    v = when {
        v > +180.0 -> v - 360.0
        v < -180.0 -> 360.0 + v
        else -> v
    }
    return v
}

/**
 * Maps into (-180, 180]. For example, 190 gives (370 % 360) - 180 = -170, and -180 gives 0 + 180 =
 * 180.
 */
fun normalizedValue180(angleDeg: Double): Double {
    return if (angleDeg <= -180.0 || angleDeg > 180.0) {
        val v = (angleDeg + 180.0) % 360.0
        if (v <= 0.0) v + 180.0 else v - 180.0
    } else {
        angleDeg
    }
}

fun normalizedValue360(angleDeg: Double): Double {
    return if (angleDeg < 0.0 || angleDeg >= 360.0) {
        val v0 = angleDeg % 360.0
        val v1 = if (v0 < 0.0) {
            v0 + 360.0
        } else {
            v0
        }
        // A tiny negative input such as -1e-20 plus 360 rounds to 360.0. It is set to 0 to keep
        // the result in [0, 360).
        if (v1 == 360.0) {
            0.0
        } else {
            v1
        }
    } else {
        angleDeg
    }
}

/**
 * Moves lon by at most one full turn. With ref 170, -170 becomes 190. A gap of over 540 degrees
 * still leaves the result more than 180 away.
 */
fun normalizeLongitudeRelativeToPoint(lonDeg: Double, refLonDeg: Double): Double {
    val longitudeDiffLimit = 180.0
    return when {
        abs(lonDeg - refLonDeg) <= longitudeDiffLimit -> {
            // delta below limit, return unchanged
            lonDeg
        }
        lonDeg < refLonDeg -> {
            // increase lon to get into proximity of ref point
            lonDeg + 2 * longitudeDiffLimit
        }
        else -> {
            // decrease lon to get into proximity of ref point
            lonDeg - 2 * longitudeDiffLimit
        }
    }
}
