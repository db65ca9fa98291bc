/*
 * Fades an item's alpha to zero with a tween lasting shortAnimation milliseconds, suspending until
 * the fade finishes.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

internal suspend fun ActionWheelFadeOutAlpha(
    anim: ItemAnimatable,
    shortAnimation: Int,
) {
    anim.alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(shortAnimation)
    )
}
