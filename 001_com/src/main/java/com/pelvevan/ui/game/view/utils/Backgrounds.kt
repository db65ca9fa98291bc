package com.pelvevan.ui.game.view.utils

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * The plain paper of the rule-book pages, in [color] (the paper's own colour if none is given).
 */
fun Modifier.paperBackground(color: Color = AlmerexTheme.rulebookPaper): Modifier = background(color)
