package com.pelvevan.ui.game.view

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf

/**
 * The animated values of one wheel button: its alpha, its angle on the wheel (degrees), the die
 * face it shows while rolling, its spin and its hop.
 */
class ItemAnimatable(startingAngle: Float) {
    val alpha = Animatable(0f)
    val angleDegree = Animatable(startingAngle)
    val displayFace = mutableStateOf<Any?>(null)
    val rotation = Animatable(0f)
    val isAnimating = mutableStateOf(false)
    val yOffset = Animatable(0f)
}
