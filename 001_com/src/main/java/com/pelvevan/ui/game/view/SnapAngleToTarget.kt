/*
 * Jumps the item's angle straight to the target, skipping any animation.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData

suspend fun snapAngleToTarget(anim: ItemAnimatable, buttonData: ButtonData) {
    anim.angleDegree.snapTo(buttonData.targetAngle)
}
