/*
 * A rectangular Material 3 button in the theme's blue with an upper-cased label; when disabled it
 * takes the theme's disabled colour with white text.
 */
package com.pelvevan.ui.game.view.utils

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.RectangleShape
import com.pelvevan.ui.game.view.AlmerexTheme

@Composable
fun AlmerexButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = AlmerexTheme.rulebookBlue,
            contentColor = AlmerexTheme.buttonTextColor,
            disabledContainerColor = AlmerexTheme.rulebookDisabled,
            disabledContentColor = AlmerexTheme.white,
        ),
    ) {
        // String.uppercase uses the invariant locale, so "Close" reads CLOSE whatever the device
        // language.
        Text(text.uppercase())
    }
}
