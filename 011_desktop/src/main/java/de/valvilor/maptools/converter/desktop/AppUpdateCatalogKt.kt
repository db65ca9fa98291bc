/*
 * Decides the update state from the installed version string and a parsed catalogue. The result is
 * Failed if the version won't parse. It is UpToDate, with an optional matching release, when the
 * installed version is at or past latest. Otherwise it is Available.
 */
@file:JvmName("AppUpdateCatalogKt")

package de.valvilor.maptools.converter.desktop

internal fun resolveAppUpdate(
    installedVersion: String,
    catalog: AppUpdateCatalog,
): AppUpdateCheckResult {
    val installed = AppVersion.parse(installedVersion) ?: return AppUpdateCheckResult.Failed
    if (installed >= catalog.latestVersion) {
        return AppUpdateCheckResult.UpToDate(
            latestVersion = catalog.latestVersion,
            currentRelease = catalog.releases.firstOrNull { it.version == installed },
        )
    }

    // For installed v1 and latest v3, entries v2 and v3 are kept in ascending order, and any above
    // v3 are dropped.
    val missingReleases = catalog.releases
        .filter { it.version > installed && it.version <= catalog.latestVersion }
        .sortedBy { it.version }
    // The catalog must contain an entry for its own latest version.
    if (missingReleases.lastOrNull()?.version != catalog.latestVersion) {
        return AppUpdateCheckResult.Failed
    }

    return AppUpdateCheckResult.Available(
        latestVersion = catalog.latestVersion,
        releases = missingReleases,
    )
}
