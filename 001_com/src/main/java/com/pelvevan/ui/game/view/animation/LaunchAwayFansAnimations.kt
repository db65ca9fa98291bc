/*
 * Animates the away fans into place by starting two concurrent coroutines in the receiver scope:
 * one slides a horizontal offset to zero and the other fades alpha in. Each writes every frame
 * into the caller's MutableState, which the view reads.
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
 * Only the fade coroutine's Job is returned, so joining it waits for the fade alone; cancelling
 * the scope stops both.
 */
fun CoroutineScope.launchAwayFansAnimations(
    animation: FanFactorResultAnimation,
    awayFansOffsetX: MutableState<Float>,
    awayFansAlpha: MutableState<Float>
): Job {
    // Launch translation animation
    launch {
        // The slide starts at 600 and eases to 0, the opposite side from the home fans' -600
        // start.
        animate(
            initialValue = 600f,
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = animation.valueTranslateDurationMillis,
                delayMillis = 0,
                easing = FastOutSlowInEasing
            )
        ) { value, _ -> awayFansOffsetX.value = value }
    }

    // Launch Fading animation
    return launch {
        // A linear fade from 0 to 1. If valueFadeDurationMillis is shorter than the slide, the
        // returned Job completes while the offset is still moving.
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = animation.valueFadeDurationMillis,
                delayMillis = 0,
                easing = LinearEasing
            )
        ) { value, _ ->
            awayFansAlpha.value = value
        }
    }
}
