/*
 * Hides an item at once by snapping its alpha to zero, without animating.
 */
package com.pelvevan.ui.game.view

internal suspend fun ActionWheelHideAlpha(
    anim: ItemAnimatable,
) {
    anim.alpha.snapTo(0f)
}
