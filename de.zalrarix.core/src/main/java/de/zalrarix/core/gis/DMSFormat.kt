package de.zalrarix.core.gis

/**
 * The fields an angle is written in: I an integer field, F the last field, with decimal places.
 * F: degrees; IF: degrees and minutes; III: degrees, minutes and seconds.
 */
enum class DMSFormat {
    F,
    IF,
    III,
}
