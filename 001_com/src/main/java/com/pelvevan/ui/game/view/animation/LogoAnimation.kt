/*
 * Plays an intro for the title logo: a keyed effect drives three state values, and a graphics
 * layer reads them to scale and slide a column of two text lines. Scale grows from 0 to 1 while
 * the vertical offset falls from 100 to 0 over the same duration, as two sibling coroutines. After
 * the scale tween ends and an equal pause passes, the view model's notifyAnimationFinished is
 * called.
 */
package com.pelvevan.ui.game.view.animation

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelvevan.ui.game.animations.LogoAnimation
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import com.pelvevan.ui.utils.jsp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Composable
fun LogoAnimation(vm: PitchViewModel, animation: LogoAnimation) {
    var scale by remember { mutableStateOf(0.0f) }
    var alphaValue by remember { mutableStateOf(1.0f) }
    var offsetY by remember { mutableStateOf(0.0f) }

    // Keyed on the animation object, so a new instance cancels the running effect and restarts it;
    // the resets below make each restart begin unscaled, unshifted and fully opaque.
    LaunchedEffect(animation) {
        scale = 0.0f
        alphaValue = 1f
        offsetY = 0f
        // coroutineScope keeps the effect suspended until both launched children finish.
        coroutineScope {
            launch {
                animate(
                    initialValue = 0.0f,
                    targetValue = 1.0f,
                    animationSpec = tween(durationMillis = animation.durationMillis, easing = FastOutLinearInEasing)
                ) { value, _ ->
                    scale = value
                }
                // animate suspends until its tween ends, so this delay adds a second full
                // duration: with 500 ms, scale reaches 1 at about 500 ms and the notification
                // fires at about 1000 ms.
                delay(animation.durationMillis.toDuration(DurationUnit.MILLISECONDS))
                vm.notifyAnimationFinished()
            }
            launch {
                // Runs alongside the scale tween; with FastOutSlowIn easing the logo rises quickly
                // from 100 px below its resting place, then settles.
                animate(
                    initialValue = 100f,
                    targetValue = 0f,
                    animationSpec = tween(durationMillis = animation.durationMillis, easing = FastOutSlowInEasing)
                ) { value, _ ->
                    offsetY = value
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(64.dp)
            .graphicsLayer {
                this.scaleX = scale
                this.scaleY = scale
                this.translationY = offsetY
                this.alpha = alphaValue
                // Clipping is turned on only while alpha differs from 1.
                clip = alphaValue != 1f
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fetched once and shared by both text lines.
        val family = AlmerexTheme.fontFamily()
        Text(
            text = "ALMEREX",
            color = AlmerexTheme.rulebookOrange,
            fontFamily = family,
            style = TextStyle(
                fontSize = 280.jsp,
                shadow = Shadow(
                    color = AlmerexTheme.black,
                    offset = Offset(10f, 10f),
                    blurRadius = 8f
                )
            )
        )
        // maxLines = 1 keeps the subtitle on a single line.
        Text(
            text = "Fantasy Football",
            color = AlmerexTheme.rulebookOrange,
            fontFamily = family,
            maxLines = 1,
            style = TextStyle(
                fontSize = 140.jsp,
                shadow = Shadow(
                    color = AlmerexTheme.black,
                    offset = Offset(5f, 5f),
                    blurRadius = 4f
                )
            )
        )
    }
}
