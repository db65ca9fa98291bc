package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween

import com.pelvevan.ui.game.dialogs.wheel.ButtonData

/**
 * SUSPENDED FUNCTION:
 * Rotate an item toward the targetAngle of its button, taking the shortest way around the wheel.
 */
suspend fun animateAngleToShortestPath(
    anim: ItemAnimatable,
    buttonData: ButtonData,
    animationDuration: Int
) {
    // The target is computed from the current angle, not just targetAngle, so the turn direction
    // depends on where the item is now.
    anim.angleDegree.animateTo(
        targetValue = shortestPathToTarget(anim.angleDegree.value, buttonData.targetAngle),
        animationSpec = tween(animationDuration)
    )
}
