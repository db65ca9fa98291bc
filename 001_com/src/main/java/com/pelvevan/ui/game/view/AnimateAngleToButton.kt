package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

import com.pelvevan.ui.game.dialogs.wheel.ButtonData

/**
 * SUSPENDED FUNCTION:
 * Rotate items toward the targetAngle of their new one.
 */
suspend fun animateAngleToButton(
    anim: ItemAnimatable,
    buttonData: ButtonData,
    animationDuration: Int
) {
    // Goes straight to targetAngle with no wraparound, so moving from 350 to 10 sweeps 340
    // degrees.
    anim.angleDegree.animateTo(
        targetValue = buttonData.targetAngle,
        animationSpec = tween(animationDuration)
    )
}
