package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

/**
 * SUSPENDED FUNCTION:
 * Fades an item in by animating its alpha value up to fully opaque.
 */
suspend fun alphaFadeIn(anim: ItemAnimatable, animationDuration: Int) {
    // Suspends until alpha reaches 1f, or until the calling coroutine is cancelled.
    anim.alpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(animationDuration)
    )
}
