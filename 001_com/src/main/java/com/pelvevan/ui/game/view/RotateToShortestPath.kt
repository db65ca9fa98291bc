package com.pelvevan.ui.game.view

import androidx.compose.animation.core.tween
import com.pelvevan.ui.game.dialogs.wheel.ButtonData

suspend fun rotateToShortestPath(anim: ItemAnimatable, buttonData: ButtonData, shortAnimation: Int) {
    // Make sure we rotate towards the default rotation following the shortest path
    val target = shortestPathToTarget(anim.angleDegree.value, buttonData.defaultStartingAngle)
    // Animates to the adjusted value rather than defaultStartingAngle, taking shortAnimation
    // milliseconds.
    anim.angleDegree.animateTo(
        targetValue = target,
        animationSpec = tween(shortAnimation)
    )
}
