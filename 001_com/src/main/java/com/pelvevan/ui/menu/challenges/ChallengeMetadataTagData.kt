package com.pelvevan.ui.menu.challenges

import androidx.compose.ui.graphics.Color

/**
 * One tag of a challenge: its text and colours; [characterLength] is what the tag rows are balanced by.
 */
data class ChallengeMetadataTagData(
    val text: String,
    val background: Color,
    val textColor: Color,
) {
    val characterLength: Int get() = text.length
}
