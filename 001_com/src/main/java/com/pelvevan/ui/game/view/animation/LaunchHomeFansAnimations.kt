/*
 * Animates the home fans into place by starting two concurrent coroutines in the receiver scope.
 * One eases a horizontal offset from -600 to zero, and the other fades alpha from 0 to 1. Each
 * writes every frame into the caller-owned MutableState.
 */
package com.pelvevan.ui.game.view.animation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.pelvevan.ui.game.animations.FanFactorResultAnimation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The returned Job covers only the fade; the slide coroutine runs independently and is stopped
 * only when the scope is cancelled.
 */
fun CoroutineScope.launchHomeFansAnimations(
    animation: FanFactorResultAnimation,
    homeFansOffsetX: MutableState<Float>,
    homeFansAlpha: MutableState<Float>,
): Job {
    // Launch translation animation
    launch {
        // The slide starts at -600, mirroring the away fans' 600, and decelerates with
        // FastOutSlowInEasing.
        animate(
            initialValue = -600f,
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = animation.valueTranslateDurationMillis,
                delayMillis = 0,
                easing = FastOutSlowInEasing
            )
        ) { value, _ -> homeFansOffsetX.value = value }
    }

    // Launch Fading animation
    return launch {
        // The alpha rises linearly over valueFadeDurationMillis, independent of the slide's
        // duration, so the two may finish at different times.
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = animation.valueFadeDurationMillis,
                delayMillis = 0,
                easing = LinearEasing
            )
        ) { value, _ ->
            homeFansAlpha.value = value
        }
    }
}
