/*
 * Plays one button's roll. The button is shown at its target angle while child coroutines cycle
 * its face and spin it, and this coroutine hops it up 75 and back over 300 ms. Then the children
 * are cancelled, the final face is forced, and isAnimating clears after any extra delay.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import com.pelvevan.ui.game.dialogs.wheel.ButtonData
import com.pelvevan.ui.game.dialogs.wheel.ButtonId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.animateButton(
    animationsCache: Map<ButtonId, ItemAnimatable>,
    button: ButtonData
) {
    // A missing cache entry for the button id throws here.
    val anim = animationsCache[button.id]!!
    anim.alpha.snapTo(1f)
    anim.angleDegree.snapTo(button.targetAngle)
    anim.isAnimating.value = true

    val randJob = launch {
        randomRollJob(button, anim)
    }
    val rotJob = launch {
        rotationJob(anim)
    }

    // Move the button up and back down again
    anim.yOffset.animateTo(
        targetValue = -75f,
        animationSpec = tween(150, easing = LinearOutSlowInEasing)
    )
    anim.yOffset.animateTo(
        targetValue = 0f,
        animationSpec = tween(150, easing = FastOutLinearInEasing)
    )

    // Stop animating and reset values
    rotJob.cancel()
    randJob.cancel()
    anim.rotation.snapTo(0f)
    // This sets the face again in case the cancelled face cycle had not finished.
    anim.displayFace.value = button.animateRoll!!.endValue

    button.animateRoll?.additionalDelayAfterRoll?.let {
        delay(it)
    }
    anim.isAnimating.value = false
}
