/*
 * Three states of the update check: not started, running, or finished with a result.
 */
package de.valvilor.maptools.converter.desktop

internal sealed interface UpdateSectionState {
    data object Idle : UpdateSectionState
    data object Checking : UpdateSectionState
    data class Complete(val result: AppUpdateCheckResult) : UpdateSectionState
}
