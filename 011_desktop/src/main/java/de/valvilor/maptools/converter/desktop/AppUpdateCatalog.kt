/*
 * Holds a parsed update catalogue: its locale, its newest version and its listed releases.
 */
package de.valvilor.maptools.converter.desktop

internal data class AppUpdateCatalog(
    val locale: String,
    val latestVersion: AppVersion,
    val releases: List<AppUpdateRelease>,
)
