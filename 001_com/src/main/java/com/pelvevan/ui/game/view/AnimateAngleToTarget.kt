/*
 * Tweens the item's angle to the button's target angle over animationDuration milliseconds,
 * suspending until the animation ends.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween
import com.pelvevan.ui.game.dialogs.wheel.ButtonData

suspend fun animateAngleToTarget(anim: ItemAnimatable, buttonData: ButtonData, animationDuration: Int) {
    anim.angleDegree.animateTo(
        targetValue = buttonData.targetAngle,
        animationSpec = tween(animationDuration)
    )
}
