package com.pelvevan.ui.game.viewmodel

import androidx.compose.ui.graphics.Color

/**
 * The colours of a panel beside the pitch (the logs) and of its text.
 */
data class PanelBackground(val color: Color, val textColor: Color)

/**
 * The pitch as the weather shows it: its grass colour and the panels' background.
 */
enum class PitchDetails(val grassColor: Color, val panelBackground: PanelBackground) {
    HEAT(Color(0xFF9CAF3C), PanelBackground(Color(0xFF6B4A1E), Color.White)),
    SUNNY(Color(0xFF6FAE3A), PanelBackground(Color(0xFF4E6B1E), Color.White)),
    NICE(Color(0xFF3E8E3A), PanelBackground(Color(0xFF23401F), Color.White)),
    RAIN(Color(0xFF2F6E4A), PanelBackground(Color(0xFF1F3340), Color.White)),
    BLIZZARD(Color(0xFFC9D8DF), PanelBackground(Color(0xFF5A6B75), Color.White)),
}
