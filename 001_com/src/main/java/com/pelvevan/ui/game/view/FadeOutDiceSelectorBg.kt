package com.pelvevan.ui.game.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Helper function used to fade out the background of the die selector
 */
suspend fun fadeOutDiceSelectorBg(bgAlpha: Animatable<Float, AnimationVector1D>) {
    // Uses the default spring spec and suspends until the background is fully transparent.
    bgAlpha.animateTo(0f)
}
