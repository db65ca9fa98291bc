/*
 * Holds the app's fixed colours, its display font and the current size of the window's content.
 * AppWindowWrapper wraps the content in a Material theme built from three of those colours. It
 * also turns the menus' full-screen flag into a window placement. Whenever its content's
 * constraints change, it writes the available size into windowSizeDp, so any composable reading
 * that value follows resizes.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.trump_town_pro
import com.pelvevan.ui.WindowWrapper
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import org.jetbrains.compose.resources.Font

/**
 * The app's colours, its display font, the window's size and the frame around the window's content.
 */
object AlmerexTheme {
    /**
     * Each value is an ARGB literal whose first byte is alpha, so every colour here is opaque
     * except hoverColor.
     */
    val white = Color(0xFFFFFFFF)
    val black = Color(0xFF000000)
    val contentTextColor = Color(0xFF2B2118)
    val buttonTextColor = Color(0xFFFFFFFF)
    val rulebookRed = Color(0xFFA4161A)
    val rulebookBlue = Color(0xFF1D4E89)
    val rulebookOrange = Color(0xFFF4A259)
    val rulebookPaper = Color(0xFFF3E9D2)
    val rulebookPaperMediumDark = Color(0xFFD8C7A0)
    val rulebookDisabled = Color(0xFF8C8C8C)
    /**
     * The team colours hold the same values as rulebookBlue and rulebookRed.
     */
    val homeTeamColor = Color(0xFF1D4E89)
    val awayTeamColor = Color(0xFFA4161A)
    val hoverColor = Color(0x66FFFFFF)
    val diceBackground = Color(0xFF3A2E22)
    val lightGreen = Color(0xFF8BC34A)
    val ruleTeamCaptain = Color(0xFFD4AF37)
    val statusStunned = Color(0xFF7B1FA2)
    val statusDistracted = Color(0xFF0288D1)
    val statusRooted = Color(0xFF5D4037)
    val statusProne = Color(0xFFF57C00)
    val statusEyeGouge = Color(0xFFC62828)
    val statusDodgySnack = Color(0xFF689F38)
    val statusChomped = Color(0xFF455A64)
    val challengeGameVersionBb2020Tag = Color(0xFF37474F)
    val challengeGameVersionBb2025Tag = Color(0xFF00695C)
    val challengeGameTypeBb7Tag = Color(0xFFFFCA28)
    val challengeGameTypeStandardTag = Color(0xFF2E7D32)
    val challengeGameTypeDungeonBowlTag = Color(0xFF6A1B9A)
    val challengeGameTypeGutterBowlTag = Color(0xFF4E342E)
    val challengeCategoryScoringTag = Color(0xFFEF6C00)
    val challengeCategoryOneTurnTouchdownsTag = Color(0xFFAD1457)
    val challengeCategoryCrowdSurfingTag = Color(0xFF00838F)
    val challengeCategoryBreakTheCageTag = Color(0xFF283593)
    val challengeCategoryBlockingTag = Color(0xFFB71C1C)

    /**
     * The size of the window's content, kept up to date by [AppWindowWrapper].
     */
    var windowSizeDp: DpSize by mutableStateOf(DpSize(1200.dp, 960.dp))

    /**
     * Font from the Compose resources library is composable, so this can only be called during
     * composition. Each call builds a new FontFamily.
     */
    @Composable
    fun fontFamily(): FontFamily = FontFamily(Font(Res.font.trump_town_pro))

    /**
     * Wraps the window's content in the theme, follows the menus' full-screen switch and keeps
     * [windowSizeDp] current. The window keeps the system's frame, so its buttons (minimize,
     * maximize, close, resize) stay with the system; the requests are the frame's hooks.
     */
    @Composable
    fun AppWindowWrapper(
        menuViewModel: MenuViewModel,
        windowWrapper: WindowWrapper,
        onRequestMinimizeWindow: () -> Unit,
        onRequestMaximizeWindow: (Boolean) -> Unit,
        onRequestCloseWindow: () -> Unit,
        onRequestModifyWindowsSize: (DpSize) -> Unit,
        content: @Composable () -> Unit,
    ) {
        // Follows the view model's full-screen flow. Each new value recomposes this wrapper and
        // restarts the effect below.
        val isFullScreen by menuViewModel.isFullScreen.collectAsState()
        // The placement is set only when it differs from what the flag asks. Leaving full screen
        // always goes to Floating, whatever the placement was before.
        LaunchedEffect(isFullScreen) {
            val placement = windowWrapper.placement()
            if (isFullScreen && placement != WindowPlacement.Fullscreen) windowWrapper.setPlacement(WindowPlacement.Fullscreen)
            if (!isFullScreen && placement == WindowPlacement.Fullscreen) windowWrapper.setPlacement(WindowPlacement.Floating)
        }
        // Primary, secondary and background come from rulebookBlue, rulebookRed and rulebookPaper;
        // every other role keeps lightColorScheme's default.
        MaterialTheme(colorScheme = lightColorScheme(primary = rulebookBlue, secondary = rulebookRed, background = rulebookPaper)) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Written during composition from the box's constraints, so windowSizeDp is reset
                // each time the content area's size changes.
                windowSizeDp = DpSize(maxWidth, maxHeight)
                content()
            }
        }
    }
}
