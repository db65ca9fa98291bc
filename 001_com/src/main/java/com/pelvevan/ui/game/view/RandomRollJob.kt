/*
 * Shows the roll's starting, intermediate and end faces in turn, 100 ms apart, so 200 ms in all;
 * with no animateRoll it returns at once.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun randomRollJob(
    button: ButtonData,
    anim: ItemAnimatable
) {
    val animateRoll = button.animateRoll ?: return
    anim.displayFace.value = animateRoll.startingValue
    delay(100.milliseconds)
    anim.displayFace.value = animateRoll.intermediateValue
    delay(100.milliseconds)
    anim.displayFace.value = animateRoll.endValue
}
