package com.pelvevan.ui.game.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Helper function used to fade in the background of the die selector
 */
suspend fun fadeInDiceSelectorBg(bgAlpha: Animatable<Float, AnimationVector1D>) {
    // Uses the default spring spec and suspends until the background is fully opaque.
    bgAlpha.animateTo(1f)
}
