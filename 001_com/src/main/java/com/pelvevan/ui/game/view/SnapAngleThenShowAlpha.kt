/*
 * Jumps the angle and then the alpha to their final values instantly, with no tween.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData

suspend fun snapAngleThenShowAlpha(anim: ItemAnimatable, buttonData: ButtonData) {
    anim.angleDegree.snapTo(buttonData.targetAngle)
    anim.alpha.snapTo(1f)
}
