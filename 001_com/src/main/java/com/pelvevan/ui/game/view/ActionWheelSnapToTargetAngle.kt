/*
 * Instantly puts an item at its button's target angle and snaps its alpha to one, so it shows
 * fully with no animation.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData

suspend fun ActionWheelSnapToTargetAngle(
    anim: ItemAnimatable,
    button: ButtonData,
) {
    anim.angleDegree.snapTo(button.targetAngle)
    anim.alpha.snapTo(1f)
}
