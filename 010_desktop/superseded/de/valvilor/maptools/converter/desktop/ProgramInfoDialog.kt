/*
 * Shows a modal about dialog listing the app version, localized descriptive text, a set of
 * external links and a line reporting how PBF decompression currently runs. All visible text
 * except the version label comes from the localized strings in LocalAppStrings. Links are never
 * opened here: each one passes its target to the caller's onOpenExternalLink callback. Closing
 * through the button or by dismissing the dialog runs the same onDismiss callback, so the caller
 * owns the dialog's visibility state.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

import de.valvilor.maptools.converter.core.pbf.PbfAccelerationStatus
import de.valvilor.maptools.converter.core.pbf.PbfDecompression

@Composable
internal fun ProgramInfoDialog(
    onDismiss: () -> Unit,
    onOpenExternalLink: (String) -> Unit
) {
    val strings = LocalAppStrings.current
    // remember without keys queries the decompression status once when the dialog enters
    // composition and reuses it on recompositions, so the probe is not repeated on every redraw;
    // reopening the dialog queries it again.
    val acceleration: PbfAccelerationStatus = remember { PbfDecompression.accelerationStatus() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(strings.get("common.close"))
            }
        },
        title = { Text(strings.get("about.title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Version ${AppMetadata.version}",
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    strings.get("about.description"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    strings.get("about.export_formats"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The invoke form of strings passes an extra value along with the key, while get
                // uses the key alone.
                InfoLink(strings("about.developer", "Northwind Tools"), "https://www.northwind.example/", onOpenExternalLink)
                InfoLink(strings.get("about.android_app"), "https://www.northwind.example/app/maptools/", onOpenExternalLink)
                InfoLink(strings("about.contact", "support@northwind.example"), "mailto:support@northwind.example", onOpenExternalLink)
                InfoLink(strings("about.software_license", "GPL-3.0-only"), "https://www.gnu.org/licenses/gpl-3.0.html", onOpenExternalLink)
                // These three links sit side by side in one row, spaced 4dp apart, instead of
                // being stacked like the links above.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    InfoLink(strings.get("about.imprint"), "https://www.northwind.example/app/maptools/impressum.html", onOpenExternalLink)
                    InfoLink(strings.get("about.privacy"), "https://www.northwind.example/app/maptools/datenschutz.html", onOpenExternalLink)
                    InfoLink(strings.get("about.licenses"), "https://www.northwind.example/app/maptools/lizenzen.html", onOpenExternalLink)
                }
                Text(
                    strings.get("about.map_data"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    buildString {
                        // The mode word is itself localized: the accelerated key when the status
                        // reports acceleration, otherwise the CPU key. It is passed together with
                        // the provider name into the acceleration template.
                        append(
                            strings(
                                "about.acceleration",
                                strings.get(if (acceleration.accelerated) "about.accelerated" else "about.cpu"),
                                acceleration.activeProvider
                            )
                        )
                        // The CUDA hint is appended only when decompression runs without
                        // acceleration but a CUDA runtime candidate was found. For example,
                        // accelerated false with a candidate found gives the template text, then "
                        // · ", then the hint. With accelerated true, the hint is left out.
                        if (!acceleration.accelerated && acceleration.cudaRuntimeCandidateFound) {
                            append(" · ")
                            append(strings.get("about.cuda_hint"))
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * Renders a label as a text button that hands its fixed url to the callback when clicked.
 */
@Composable
private fun InfoLink(label: String, url: String, onOpenExternalLink: (String) -> Unit) {
    TextButton(
        onClick = { onOpenExternalLink(url) },
        modifier = Modifier.padding(horizontal = 0.dp)
    ) {
        Text(label)
    }
}
