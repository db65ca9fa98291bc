/*
 * Runs a manual update check and shows its outcome: a button starts the check, a spinner replaces
 * the button while it runs, and then the result appears as an error line, an up-to-date notice, or
 * a highlighted box of newer releases with a download button. ProgramUpdateSection holds the Idle,
 * Checking or Complete state and launches AppUpdateChecker.check in a coroutine.
 * UpdateResultContent turns the result into UI, and ReleaseNotes draws one release. Opening links
 * is left to the caller's onOpenExternalLink, and the privacy note is shown in every state.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ProgramUpdateSection(onOpenExternalLink: (String) -> Unit) {
    val strings = LocalAppStrings.current
    // remember keeps one checker across recompositions instead of building a new one each time.
    val checker = remember { AppUpdateChecker() }
    val scope = rememberCoroutineScope()
    // Reset to idle whenever the UI language changes.
    var sectionState by remember(strings.language) {
        mutableStateOf<UpdateSectionState>(UpdateSectionState.Idle)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (val state = sectionState) {
            UpdateSectionState.Idle -> Unit
            UpdateSectionState.Checking -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(strings.get("update.checking"))
            }

            is UpdateSectionState.Complete ->
                UpdateResultContent(state.result, strings, onOpenExternalLink)
        }
        // Hiding the button while Checking means a second check cannot be launched until the first
        // one finishes.
        if (sectionState !is UpdateSectionState.Checking) {
            TextButton(
                onClick = {
                    sectionState = UpdateSectionState.Checking
                    scope.launch {
                        // Every result, Failed included, becomes Complete, which brings the button
                        // back for another try.
                        sectionState = UpdateSectionState.Complete(
                            checker.check(AppMetadata.version, strings.language),
                        )
                    }
                },
            ) {
                Text(strings.get("update.check"))
            }
        }
        Text(
            strings.get("update.privacy"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun UpdateResultContent(
    result: AppUpdateCheckResult,
    strings: AppStrings,
    onOpenExternalLink: (String) -> Unit,
) {
    when (result) {
        AppUpdateCheckResult.Failed -> Text(
            strings.get("update.failed"),
            color = MaterialTheme.colorScheme.error,
        )

        is AppUpdateCheckResult.UpToDate -> {
            Text(
                strings("update.up_to_date", result.latestVersion),
                fontWeight = FontWeight.SemiBold,
            )
            // The up-to-date notice shows release notes only when the result carries a current
            // release.
            result.currentRelease?.let { ReleaseNotes(it, strings) }
        }

        is AppUpdateCheckResult.Available -> {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        strings("update.available", result.latestVersion),
                        fontWeight = FontWeight.Bold,
                    )
                    // Each release in the result gets its own notes block, in list order.
                    result.releases.forEach { ReleaseNotes(it, strings) }
                    TextButton(
                        onClick = {
                            onOpenExternalLink(AppMetadata.downloadPageUrl(strings.language))
                        },
                    ) {
                        Text(strings.get("update.download"))
                    }
                }
            }
        }
    }
}

@Composable
private fun ReleaseNotes(release: AppUpdateRelease, strings: AppStrings) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            strings("update.release_heading", release.version, release.releaseDate),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(release.title, fontWeight = FontWeight.SemiBold)
        Text(release.summary)
        Text(strings.get("update.new_features"), style = MaterialTheme.typography.labelLarge)
        // Each change becomes one bullet line; an empty list leaves the features heading with
        // nothing under it.
        release.changes.forEach { Text("• $it") }
    }
}
