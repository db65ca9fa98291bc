/*
 * Instantly puts an item back at its button's default starting angle and snaps its alpha to zero,
 * so it is reset and invisible.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData

suspend fun ActionWheelSnapToDefaultAngle(
    anim: ItemAnimatable,
    button: ButtonData,
) {
    anim.angleDegree.snapTo(button.defaultStartingAngle)
    anim.alpha.snapTo(0f)
}
