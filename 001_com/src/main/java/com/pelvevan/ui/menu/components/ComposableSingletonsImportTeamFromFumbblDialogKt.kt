package com.pelvevan.ui.menu.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.logo_fumbbl_small
import com.pelvevan.ui.game.view.AlmerexTheme
import org.jetbrains.compose.resources.painterResource

/**
 * Internal singleton holding the composable lambdas used by the
 * ImportTeamFromFumbblDialog.
 */
internal object ComposableSingletonsImportTeamFromFumbblDialogKt {
    /**
     * Held as one instance, so every caller passes the same label lambda.
     */
    val teamIdText: @Composable () -> Unit = {
        Text(
            text = "Team ID"
        )
    }
    /**
     * The tint replaces every source colour of the logo with AlmerexTheme.white. The image fills
     * the available width, less 24 dp of padding on each side.
     */
    val logoImage: @Composable () -> Unit = {
        Image(
            painter = painterResource(Res.drawable.logo_fumbbl_small),
            contentDescription = "",
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            colorFilter = ColorFilter.tint(AlmerexTheme.white)
        )
    }
}
