package com.pelvevan.ui.game.view.utils

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The plain paper of the rule-book pages, in [color].
 */
fun Modifier.paperBackground(color: Color): Modifier = background(color)
