/*
 * Spins the item from its current rotation to 360 degrees at constant speed over 300 ms.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun rotationJob(anim: ItemAnimatable) {
    anim.rotation.animateTo(
        targetValue = 360f,
        animationSpec = tween(300, easing = LinearEasing)
    )
}
