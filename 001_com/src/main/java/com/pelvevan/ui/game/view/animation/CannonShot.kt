package com.pelvevan.ui.game.view.animation

import androidx.compose.ui.graphics.Color
import com.pelvevan.ui.game.animations.ConfettiAnimation
import com.pelvevan.ui.game.viewmodel.PitchViewModel

/**
 * One confetti particle: where it starts (pixels), its launch velocity (pixels per second), its
 * colour and size.
 */
data class Particle(val x0: Float, val y0: Float, val vx: Float, val vy: Float, val color: Color, val pixelSize: Float)

/** One shot of the confetti cannon, [delaySeconds] after the first. */
data class CannonShot(val delaySeconds: Float, val particles: List<Particle>)

/**
 * Where shot [shotNo] leaves the pitch (pixels): from the bottom of the end zone the scoring team
 * reached, each shot a square further in.
 */
fun ConfettiAnimation.getShotCoords(shotNo: Int, vm: PitchViewModel): Pair<Float, Float> {
    val size = vm.sharedPitchData.size
    val square = size.squareSize.width
    val column = if (homeTeamScored) size.pitchWidth - 1 - shotNo % 2 else shotNo % 2
    return (size.borderPx + (column + 0.5f) * square) to (size.totalPitchHeightPx - size.borderPx).toFloat()
}
