/*
 * Shows the program's about dialog: version, descriptive texts, an update section, a set of link
 * buttons and the current decompression acceleration status. Every link button hands its target to
 * the caller's onOpenExternalLink instead of opening it itself, so the host decides how external
 * targets are handled. Texts come from LocalAppStrings, either looked up by key or called with
 * extra values alongside the key. Both the dismiss request and the close button call onDismiss.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.valvilor.maptools.converter.core.pbf.PbfDecompression

@Composable
fun ProgramInfoDialog(
    onDismiss: () -> Unit,
    onOpenExternalLink: (String) -> Unit,
) {
    val strings = LocalAppStrings.current
    // remember keeps the status across recompositions, so the acceleration query runs only when
    // the dialog enters composition, not on every redraw.
    val acceleration = remember { PbfDecompression.accelerationStatus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings["common.close"]) } },
        title = { Text(strings["about.title"]) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The version line is built directly from AppMetadata.version and does not go
                // through the string table.
                Text("Version ${AppMetadata.version}", fontWeight = FontWeight.SemiBold)
                Text(strings["about.description"], color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    strings["about.export_formats"],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The update section gets the same link callback, so its links open the same way
                // as the buttons below.
                ProgramUpdateSection(onOpenExternalLink)
                InfoLink(strings("about.developer", "DevStudio"), "https://www.devstudio.example/", onOpenExternalLink)
                InfoLink(strings["about.android_app"], "https://www.devstudio.example/app/maptools/", onOpenExternalLink)
                InfoLink(strings("about.contact", "support@devstudio.example"), "mailto:support@devstudio.example", onOpenExternalLink)
                InfoLink(strings("about.software_license", "GPL-3.0-only"), "https://www.gnu.org/licenses/gpl-3.0.html", onOpenExternalLink)
                // These three links sit side by side with 4 dp gaps instead of being stacked like
                // the links above.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    InfoLink(strings["about.imprint"], "https://www.devstudio.example/app/maptools/impressum.html", onOpenExternalLink)
                    InfoLink(strings["about.privacy"], "https://www.devstudio.example/app/maptools/datenschutz.html", onOpenExternalLink)
                    InfoLink(strings["about.licenses"], "https://www.devstudio.example/app/maptools/lizenzen.html", onOpenExternalLink)
                }
                Text(
                    strings["about.map_data"],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The status line names the mode and the active provider. For example, accelerated
                // is true selects the about.accelerated text, while false selects about.cpu.
                val accelerationText = buildString {
                    append(
                        strings(
                            "about.acceleration",
                            strings[if (acceleration.accelerated) "about.accelerated" else "about.cpu"],
                            acceleration.activeProvider,
                        ),
                    )
                    // The CUDA hint is added only when decoding fell back to the CPU and a CUDA
                    // runtime candidate was still found. In that case it is joined to the status
                    // with a dot separator.
                    if (!acceleration.accelerated && acceleration.cudaRuntimeCandidateFound) {
                        append(" · ")
                        append(strings["about.cuda_hint"])
                    }
                }
                Text(
                    accelerationText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * Renders a label-only text button that passes its url unchanged to the callback when clicked.
 */
@Composable
private fun InfoLink(label: String, url: String, onOpenExternalLink: (String) -> Unit) {
    TextButton(
        onClick = { onOpenExternalLink(url) },
        modifier = Modifier.padding(horizontal = 0.dp),
    ) { Text(label) }
}
