/*
 * Suspends while an item's alpha tweens from its current value to zero over shortAnimation
 * milliseconds.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

private suspend fun ActionWheelFadeOutAlpha(
    anim: ItemAnimatable,
    shortAnimation: Int,
) {
    anim.alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(shortAnimation)
    )
}
