/*
 * Fades the item's alpha to 0 over shortAnimation milliseconds, suspending until it ends.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

internal suspend fun fadeOutJob(
    shortAnimation: Int,
    anim: ItemAnimatable
) {
    anim.alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = shortAnimation),
    )
}
