/*
 * Sets an item's alpha to zero in one step, with no tween.
 */
package com.pelvevan.ui.game.view

private suspend fun ActionWheelHideAlpha(
    anim: ItemAnimatable,
) {
    anim.alpha.snapTo(0f)
}
