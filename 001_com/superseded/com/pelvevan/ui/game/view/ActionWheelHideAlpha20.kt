/*
 * Makes an item invisible immediately by snapping its alpha straight to zero.
 */
package com.pelvevan.ui.game.view

private suspend fun ActionWheelHideAlpha(
    anim: ItemAnimatable,
) {
    anim.alpha.snapTo(0f)
}
