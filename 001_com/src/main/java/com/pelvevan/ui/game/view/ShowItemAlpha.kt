/*
 * Fades the item's alpha to fully opaque over animationDuration milliseconds, suspending
 * meanwhile.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

suspend fun showItemAlpha(anim: ItemAnimatable, animationDuration: Int) {
    anim.alpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(animationDuration)
    )
}
