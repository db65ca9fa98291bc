/*
 * Animates a ball across the pitch for a pass result. PassResultAnimation turns the pass's source
 * and target squares into offsets relative to the pitch. It asks the PassAnimation for a duration
 * and a time-to-state function, then hands both to BallAnimation. BallAnimation runs a clock up to
 * that duration, samples the ball's position and scale on each tick, and calls the view model's
 * notifyAnimationFinished when the clock stops.
 */
package com.pelvevan.ui.game.view.animation

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.asDp
import com.pelvevan.ui.game.animations.PassAnimation
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import kotlin.math.roundToInt
import kotlin.time.Duration

@Composable
fun PassResultAnimation(
    vm: PitchViewModel,
    animation: PassAnimation,
) {
    // Positions are captured once, on first composition. Both squares must already have entries in
    // squareOffsets, or the non-null assertion throws.
    val start = remember { vm.squareOffsets[animation.from]!!.positionInRoot - vm.pitchCoordinates.positionInRoot}
    val end = remember { vm.squareOffsets[animation.to]!!.positionInRoot - vm.pitchCoordinates.positionInRoot}
    // The target square's bounds set the ball's size for the whole flight.
    val targetSquareSize = remember { vm.squareOffsets[animation.to]!!.boundsInRoot }

    val (duration, animStateCalculator) = animation.getStateCalculator(start, end)
    val ball = ICON_FACTORY.ball
    return BallAnimation(
        stateCalculator = animStateCalculator,
        duration = duration,
        image = ball,
        squareSize = targetSquareSize,
        speedFactor = animation.uiController.animationSpeedFactor,
        animationDone = remember(vm) { { vm.notifyAnimationFinished() } }
    )
}

/**
 * TODO: Rotation
 */
@Composable
fun BallAnimation(
    stateCalculator: (Float) -> PassAnimation.BallState,
    duration: Duration,
    image: ImageBitmap,
    squareSize: Rect,
    speedFactor: Float = 1f,
    animationDone: () -> Unit
) {
    var time by remember { mutableStateOf(0f) }

    // A new calculator restarts the clock. The finally block reports completion whether the
    // animation ends or the coroutine is cancelled.
    LaunchedEffect(stateCalculator) {
        try {
            // The tween lasts a tenth of the pass duration times speedFactor. A 2000 ms pass at
            // factor 1 plays in 200 ms, and a 5 ms pass gives 0, which is raised to 1.
            val timeScalingFactor = 10
            animate(
                initialValue = 0f,
                targetValue = duration.inWholeMilliseconds.toFloat(),
                initialVelocity = 0f,
                animationSpec = tween(
                    durationMillis = ((duration.inWholeMilliseconds.toInt() / timeScalingFactor) * speedFactor).roundToInt().coerceAtLeast(1),
                    delayMillis = 0,
                    easing = LinearEasing
                )
            ) { value, _ -> // velocity is not used
                time = value.toInt() / 1000f // Convert milliseconds to seconds
            }
        } finally {
            animationDone()
        }
    }

    // The calculator receives seconds truncated to whole milliseconds, so an animated value of
    // 1234.7 arrives as 1.234.
    val ballState by remember(time) { derivedStateOf { stateCalculator(time) } }
    Image(
        bitmap = image,
        contentDescription = null, // No meaningful content description for an animation
        modifier = Modifier
            .size(
                width = asDp(squareSize.right - squareSize.left),
                height = asDp(squareSize.bottom - squareSize.top),
            )
            .padding(4.dp)
            .offset { IntOffset(ballState.x.toInt(), ballState.y.toInt()) }
            .graphicsLayer {
                // Scaling in the graphics layer changes the drawn size without affecting layout or
                // the offset.
                scaleX = ballState.scale
                scaleY = ballState.scale
            }
    )
}
