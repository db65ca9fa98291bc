package com.pelvevan.ui.game.view.animation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.pelvevan.ui.game.animations.ConfettiAnimation
import com.pelvevan.ui.game.animations.FanFactorResultAnimation
import com.pelvevan.ui.game.animations.GameAnimation
import com.pelvevan.ui.game.animations.LogoAnimation
import com.pelvevan.ui.game.animations.PassAnimation
import com.pelvevan.ui.game.viewmodel.PitchViewModel

/**
 * Plays [animation] (number [index] of the game's) over the pitch; its view tells [vm] when it is
 * over.
 */
@Composable
fun AnimationLayer(vm: PitchViewModel, index: Int, animation: GameAnimation) = key(index) {
    when (animation) {
        is ConfettiAnimation -> TouchdownAnimation(vm, animation)
        is FanFactorResultAnimation -> FanFactorResultAnimation(vm, animation)
        is LogoAnimation -> LogoAnimation(vm, animation)
        is PassAnimation -> PassResultAnimation(vm, animation)
    }
}
