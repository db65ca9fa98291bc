/*
 * Outcome of an update check: already current with an optional matching release, newer releases
 * available, or a failure without details.
 */
package de.valvilor.maptools.converter.desktop

internal sealed interface AppUpdateCheckResult {
    data class UpToDate(
        val latestVersion: AppVersion,
        val currentRelease: AppUpdateRelease?,
    ) : AppUpdateCheckResult

    data class Available(
        val latestVersion: AppVersion,
        val releases: List<AppUpdateRelease>,
    ) : AppUpdateCheckResult

    data object Failed : AppUpdateCheckResult
}
