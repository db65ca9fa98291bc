/*
 * Wraps the material Switch in the app's colours: a white thumb in both states, a blue track when
 * on and a medium dark paper track when off.
 */
package com.pelvevan.ui.menu.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import com.pelvevan.ui.game.view.AlmerexTheme

@Composable
fun AlmerexSwitch(enabled: Boolean, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The colours of a disabled switch are left at the material defaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = AlmerexTheme.white,
            checkedTrackColor = AlmerexTheme.rulebookBlue,
            uncheckedThumbColor = AlmerexTheme.white,
            uncheckedTrackColor = AlmerexTheme.rulebookPaperMediumDark,
        ),
    )
}
