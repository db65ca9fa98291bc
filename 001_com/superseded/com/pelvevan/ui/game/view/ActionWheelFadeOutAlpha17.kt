/*
 * Fades an item out by tweening its alpha to zero across shortAnimation milliseconds, suspending
 * for the whole run.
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
