/*
 * Sets the ring's alpha to 0 when the top and bottom item lists are both empty, and to
 * maxRingAlpha otherwise. It jumps straight there on an undo or a zero duration, and fades
 * linearly otherwise.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * SUSPENDED FUNCTION:
 * Set the ring alpha value and animate to or from existing value
 */
suspend fun runRingAnimation(
    to: ActionWheelUiState,
    maxRingAlpha: Float,
    animationDurationMs: Int,
    ringAlpha: Animatable<Float, AnimationVector1D>
) {
    // Ring Region
    val targetRingAlpha = if (to.topItems.isEmpty() && to.bottomItems.isEmpty()) 0f else maxRingAlpha
    val isUndo = to.isLastActionUndo()
    if (isUndo || animationDurationMs == 0) {
        ringAlpha.snapTo(targetRingAlpha)
    } else {
        // Starts from the ring's current alpha, so an interrupted fade carries on from where it
        // stopped.
        ringAlpha.animateTo(
            targetValue = targetRingAlpha,
            animationSpec = tween(
                animationDurationMs,
                easing = LinearEasing
            )
        )
    }
}
