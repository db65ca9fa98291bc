/*
 * Two composables draw a labelled toggle built on AlmerexSwitch and AlmerexTheme colours.
 * CompactSwitch puts a small label just before an always-enabled switch. SimpleSwitch fills the
 * row width, stacks a label and an optional description, and dims both when disabled. Neither
 * keeps checked state: the caller's value goes down and changes come back through the callback.
 */
package com.pelvevan.ui.menu.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * A compact switch with its label placed in front of it.
 */
@Composable
fun CompactSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AlmerexTheme.contentTextColor, fontSize = 14.sp)
        Spacer(Modifier.width(4.dp))
        AlmerexSwitch(
            enabled = true,
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * innerPadding pads all four sides of the full-width row.
 */
@Composable
fun SimpleSwitch(
    label: String,
    isSelected: Boolean,
    description: String? = "",
    isEnabled: Boolean = true,
    innerPadding: Dp = 0.dp,
    onSelected: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(innerPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left beside the switch, so long labels wrap
        // instead of crowding it.
        Column(Modifier.padding(end = 4.dp).weight(1f)) {
            Text(
                text = label,
                color = if (isEnabled) {
                    AlmerexTheme.contentTextColor
                } else {
                    AlmerexTheme.contentTextColor.copy(alpha = 0.6f)
                }
            )
            // Null, the empty default and whitespace-only text all skip this line; the check also
            // smart-casts description to non-null.
            if (!description.isNullOrBlank()) {
                Text(
                    text = description,
                    color = if (isEnabled) {
                        // Description stays dimmer than the label: 0.7 against full when enabled,
                        // 0.35 against 0.6 when disabled.
                        AlmerexTheme.contentTextColor.copy(alpha = 0.7f)
                    } else {
                        AlmerexTheme.contentTextColor.copy(alpha = 0.35f)
                    },
                    fontSize = 12.sp
                )
            }
        }
        // Rebuilt only when onSelected changes, so recompositions pass the same lambda instance.
        val onToggle = remember(onSelected) { { selected: Boolean -> onSelected(selected) } }
        AlmerexSwitch(
            enabled = isEnabled,
            checked = isSelected,
            onCheckedChange = onToggle,
        )
    }
}
