/*
 * Draws the fixed-height header of the desktop converter: a branding row with language and unit
 * pickers, an offline label and an info button, and below it a numbered bar of workflow steps.
 * WorkflowHeader keeps no workflow state of its own. It gets the current and furthest-visited
 * steps from its caller and reports step clicks and picker choices back through callbacks.
 * HeaderDropdown is a generic button-plus-menu used for both pickers. HorizontalNavigationStep
 * draws one step, whose colour, check mark and clickability come from flags that WorkflowHeader
 * derives from step ordinals.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import de.valvilor.maptools.converter.desktop.generated.resources.Res
import de.valvilor.maptools.converter.desktop.generated.resources.maptools_logo

@Composable
internal fun WorkflowHeader(
    currentStep: WorkflowStep,
    furthestVisitedStep: WorkflowStep,
    onStepSelected: (WorkflowStep) -> Unit,
    onOpenExternalLink: (String) -> Unit,
    language: AppLanguage,
    measurementSystem: MeasurementSystem,
    onLanguageChange: (AppLanguage) -> Unit,
    onMeasurementSystemChange: (MeasurementSystem) -> Unit
) {
    val strings = LocalAppStrings.current
    // The Info button sets this flag and the dialog's dismiss callback clears it. remember keeps
    // it across recompositions, but it resets when the header leaves the composition.
    var showProgramInfo by remember { mutableStateOf(false) }

    // The 118dp height is the sum of the two rows below (68dp + 50dp), so the rows fill the column
    // exactly.
    Column(modifier = Modifier.fillMaxWidth().height(118.dp).padding(horizontal = 28.dp)) {
        Row(modifier = Modifier.fillMaxWidth().height(68.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(Res.drawable.maptools_logo),
                contentDescription = "ValviLor MapTools",
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.width(14.dp))
            Column {
                Text("ValviLor MapTools", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(strings("chrome.converter_version", AppMetadata.version), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // This weighted spacer takes all the leftover width, which pushes the offline label,
            // both pickers and the info button to the right edge.
            Spacer(Modifier.weight(1f))
            Text(strings["chrome.offline"], color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.width(12.dp))
            HeaderDropdown(
                label = strings["chrome.language"],
                value = language.nativeName,
                options = AppLanguage.entries,
                optionLabel = { it.nativeName },
                onSelected = onLanguageChange
            )
            Spacer(Modifier.width(8.dp))
            HeaderDropdown(
                label = strings["chrome.units"],
                value = strings[if (measurementSystem == MeasurementSystem.METRIC) "units.metric" else "units.imperial"],
                options = MeasurementSystem.entries,
                optionLabel = { option -> strings[if (option == MeasurementSystem.METRIC) "units.metric" else "units.imperial"] },
                onSelected = onMeasurementSystemChange
            )
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { showProgramInfo = true }) { Text(strings["chrome.info"]) }
        }

        Row(modifier = Modifier.fillMaxWidth().height(50.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                strings["chrome.workflow"],
                modifier = Modifier.width(118.dp),
                color = MaterialTheme.colorScheme.tertiary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // Steps appear in enum declaration order, and ordinals decide their state. For
            // example, with currentStep at ordinal 2 and furthestVisitedStep at ordinal 3, steps 0
            // and 1 are complete, step 2 is active, step 3 is enabled but plain, and any later
            // step is disabled.
            WorkflowStep.entries.forEachIndexed { index, step ->
                // Connector line between consecutive steps
                if (index > 0) Box(Modifier.width(28.dp).height(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
                // Each step has weight 1f, so the width left after the 118dp label and the 28dp
                // connectors is split evenly between the steps.
                HorizontalNavigationStep(
                    number = index + 1,
                    title = strings[step.textKey],
                    active = step == currentStep,
                    complete = step.ordinal < currentStep.ordinal,
                    enabled = step.ordinal <= furthestVisitedStep.ordinal,
                    onClick = { onStepSelected(step) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    // The dialog is composed outside the Column, so it takes no space in the fixed-height header
    // layout.
    if (showProgramInfo) ProgramInfoDialog({ showProgramInfo = false }, onOpenExternalLink)
}

@Composable
private fun <T> HeaderDropdown(
    label: String,
    value: String,
    options: List<T>,
    optionLabel: (T) -> String,
    onSelected: (T) -> Unit
) {
    // Every HeaderDropdown call site has its own expanded flag, so opening the language menu does
    // not affect the units menu.
    var expanded by remember { mutableStateOf(false) }
    // Wrapping the button and the menu in one Box anchors the DropdownMenu to the button's
    // position.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }) {
            Text("$label: $value", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an item closes the menu before the callback runs. Picking the option that is
            // already selected still calls onSelected.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionLabel(option)) },
                    onClick = {
                        expanded = false
                        onSelected(option)
                    }
                )
            }
        }
    }
}

@Composable
private fun HorizontalNavigationStep(
    number: Int,
    title: String,
    active: Boolean,
    complete: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // active is checked first. The caller derives complete from ordinal < current, so both cannot
    // be true from WorkflowHeader, but a different caller passing both would get the active
    // colour.
    val color = when {
        active -> MaterialTheme.colorScheme.tertiary
        complete -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Disabled steps are dimmed to 45% opacity, and clickable(enabled = false) below also stops
    // them from reacting to clicks.
    val alpha = if (enabled) 1f else 0.45f
    Row(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(30.dp).border(1.dp, color.copy(alpha = alpha), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A completed step shows a check mark in its circle instead of its number.
            Text(if (complete) "\u2713" else number.toString(), color = color.copy(alpha = alpha), fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Text(title, color = color.copy(alpha = alpha), fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
