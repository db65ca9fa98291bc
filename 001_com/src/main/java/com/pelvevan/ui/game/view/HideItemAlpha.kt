/*
 * Fades the item's alpha to fully transparent, suspending until the tween completes.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

suspend fun hideItemAlpha(anim: ItemAnimatable, shortAnimation: Int) {
    anim.alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(shortAnimation)
    )
}
