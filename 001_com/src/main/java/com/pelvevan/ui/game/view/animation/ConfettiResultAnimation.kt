package com.pelvevan.ui.game.view.animation

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.pelvevan.ui.game.animations.ConfettiAnimation
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlin.time.DurationUnit

/**
 * Confetti burst for a touchdown. [vm] supplies the pitch geometry, and
 * [animation] the shots, colors, timing and which team scored.
 *
 * All particle motion is advanced from the composable-local time source below,
 * so there is a single clock domain for the whole animation.
 */
@Composable
fun TouchdownAnimation(vm: PitchViewModel, animation: ConfettiAnimation) {
    val fieldWidth = remember(animation) { vm.sharedPitchData.size.squareSize.width }
    val startingPositions = remember(animation) {
        // A square width of 30 gives a factor of 1.
        val scalingFactor = fieldWidth / 30f
        val random = Random
        val degrees = 65.0
        val spread = 50.0

        // Mirror the cannon angle depending on which team scored.
        val stackAngle = if (animation.homeTeamScored) {
            (180.0 - degrees)
        } else {
            degrees
        }

        // Multiply by Pi and divide by 180 to convert to radians
        val stackAngleRadians = stackAngle * PI / 180.0
        val spreadAngleRadians = spread * PI / 180.0

        // Get confetti stack coordinates for shot.
        val shotDelaySeconds = animation.shotDelay.inWholeMilliseconds / 1000f
        (0 until animation.shotCount).map { shotNo ->
            val shotCoords = animation.getShotCoords(shotNo, vm)
            CannonShot(
                delaySeconds = shotNo * shotDelaySeconds,
                particles = List(animation.particleCount) {
                    // Each particle's angle lies within ±25° of the cannon angle.
                    val burstAngle = stackAngleRadians + (random.nextFloat() - 0.5f) * spreadAngleRadians
                    val velocity = 200f + random.nextFloat() * 400f * scalingFactor
                    Particle(
                        x0 = shotCoords.first.toFloat(),
                        y0 = shotCoords.second.toFloat(),
                        vx = (cos(burstAngle) * velocity).toFloat(),
                        vy = (-sin(burstAngle) * velocity).toFloat(),
                        color = Color(animation.colors.random().toLong().toInt()),
                        pixelSize = (4f + random.nextFloat() * 2f) * scalingFactor
                    )
                }
            )
        }
    }

    // Single clock domain for the whole animation: the animation's own
    // duration clock (0..duration ms). The motion below reads only this.
    var timeMs by remember(animation) { mutableStateOf(0) }

    // Particle coordinates are based on the animation's own duration clock.
    LaunchedEffect(animation) {
        timeMs = 0
        try {
            animate(
                initialValue = 0f,
                targetValue = animation.duration.toInt(DurationUnit.MILLISECONDS).toFloat(),
                animationSpec = tween(
                    durationMillis = animation.duration.toInt(DurationUnit.MILLISECONDS),
                    easing = LinearEasing,
                )
            ) { value, _ ->
                timeMs = value.roundToInt()
            }
        } finally {
            // Runs on normal end and on cancellation, so the view model is notified even if the
            // effect is cancelled.
            vm.notifyAnimationFinished()
        }
    }

    val burstAnim = remember(animation) {
        TargetBasedAnimation(
            animationSpec = tween(
                durationMillis = animation.burstDuration.toInt(DurationUnit.MILLISECONDS),
                easing = CubicBezierEasing(0.0f, 0.0f, 0.85f, 1f)
            ),
            typeConverter = Float.VectorConverter,
            initialValue = 1f, // Start burst fully visible, so 100% alpha
            targetValue = 0f // End burst with no visibility, so 0% alpha
        )
    }

    // This is 200 px/s² when the square width is 40.
    val gravity = 200f * (fieldWidth / 40f)
    val decay = 1.5f // 1/seconds — bigger value = faster slowdown
    val k = 1f / decay
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Elapsed animation time in seconds.
        val time = timeMs / 1_000f
        for (shot in startingPositions) {
            val lastShotTime = time - shot.delaySeconds
            // Shot n starts at n * shotDelay, so with a 200 ms delay shot 3 starts at 0.6 s.
            if (lastShotTime < 0f) {
                continue // Shot hasn't happened yet, so just skip drawing anything.
            }
            // The burst fades on the shot's own elapsed clock.
            val alpha = burstAnim.getValueFromNanos((lastShotTime * 1000).toLong() * 1_000_000L)
            val e = exp(-decay * lastShotTime)
            val posEase = 1f - e
            for (particle in shot.particles) {
                // With drag rate decay, drift is v/decay * (1 - e^(-decay*t)), capped at v/decay.
                // At t = 1 s: e ≈ 0.223, so drift ≈ 0.518 * vx.
                val sx = particle.x0 + particle.vx * k * posEase
                // Gravity under the same drag reaches terminal speed gravity/decay, so the fall
                // keeps growing linearly in time while the launch velocity's effect levels off.
                val sy = particle.y0 + particle.vy * k * posEase +
                    gravity * k * (lastShotTime - k * posEase)
                drawRect(
                    color = particle.color.copy(alpha = alpha),
                    topLeft = Offset(sx, sy),
                    size = Size(particle.pixelSize, particle.pixelSize),
                )
            }
        }
    }
}
