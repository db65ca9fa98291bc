/*
 * Holds fixed application details: a version read from the maptools.version system property, plus
 * constants for the developer, the license, and the web and support contacts.
 */
package de.valvilor.maptools.converter.desktop

object AppMetadata {
    /**
     * Surrounding whitespace is trimmed, e.g. " 1.2 " gives "1.2"; an unset or blank property
     * gives the fixed fallback.
     */
    val version: String = System.getProperty("maptools.version")?.trim()?.takeIf(String::isNotEmpty) ?: "Entwicklung"

    const val DEVELOPER = "Example Studio"
    const val DEVELOPER_URL = "https://www.studio.example/"
    const val ANDROID_APP_URL = "https://www.studio.example/app/maptools/"
    const val SOFTWARE_LICENSE = "GPL-3.0-only"
    const val SOFTWARE_LICENSE_URL = "https://www.gnu.org/licenses/gpl-3.0.html"
    const val IMPRINT_URL = "https://www.studio.example/app/maptools/impressum.html"
    const val PRIVACY_URL = "https://www.studio.example/app/maptools/datenschutz.html"
    const val LICENSES_URL = "https://www.studio.example/app/maptools/lizenzen.html"
    const val SUPPORT_EMAIL = "support@studio.example"
    /**
     * Builds the mail link from SUPPORT_EMAIL at compile time.
     */
    const val SUPPORT_MAIL_URL = "mailto:$SUPPORT_EMAIL"
}
