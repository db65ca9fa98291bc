package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData
import com.pelvevan.ui.game.dialogs.wheel.ButtonId

/**
 * Just show the button at the expected angle without any additional animations.
 */
internal suspend fun animateButtonAngle(
    animationsCache: Map<ButtonId, ItemAnimatable>,
    button: ButtonData
) {
    // Throws if no animatable is cached for this button id, so fill the cache first.
    val anim = animationsCache[button.id]!!
    anim.alpha.snapTo(1f)
    anim.angleDegree.snapTo(button.targetAngle)
}
