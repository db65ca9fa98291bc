/*
 * Animates an item's alpha down to zero over shortAnimation milliseconds, returning only once the
 * tween completes.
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
