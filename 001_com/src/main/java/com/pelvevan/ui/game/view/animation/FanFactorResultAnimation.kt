/*
 * Shows a full-screen result card with the two team names and each side's fan total, animated by
 * one coroutine that runs its phases one after another. The effect writes alpha and offset values
 * into remembered states, and the graphicsLayer blocks read them at draw time. The team names fade
 * in first, then the home fans box slides in from the left, then the away box slides in from the
 * right. After a hold, everything fades out together, and only then is the view model notified.
 */
package com.pelvevan.ui.game.view.animation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.pelvevan.ui.game.animations.FanFactorResultAnimation
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import com.pelvevan.ui.utils.jdp
import com.pelvevan.ui.utils.jsp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Callers pass a new FanFactorResultAnimation to replay the sequence, because the effect below is
 * keyed on that object and restarts when it changes.
 */
@Composable
fun FanFactorResultAnimation(
    vm: PitchViewModel,
    animation: FanFactorResultAnimation
) {
    // Track state for various animation steps
    val nameAlpha = remember { mutableStateOf(0.0f) }
    // Starts 600 px to the left of the box's final position; must equal the start value in the
    // reset and in the slide animation, or the box jumps on its first frame.
    val homeFansOffsetX = remember { mutableStateOf(-600f) }
    val homeFansAlpha = remember { mutableStateOf(0.0f) }
    val awayFansOffsetX = remember { mutableStateOf(600f) }
    val awayFansAlpha = remember { mutableStateOf(0.0f) }
    // Outer multiplier for the whole card; it starts at 1 so the inner fades alone decide what is
    // visible until the final fade-out.
    val fadeAlpha = remember { mutableStateOf(1.0f) }

    // If the key changes or the composable leaves composition, this coroutine is cancelled, so
    // notifyAnimationFinished is not reached for that run.
    LaunchedEffect(animation) {
        // Reset all values before a new run
        nameAlpha.value = 0f
        // Remembered states keep the previous run's final values, where fadeAlpha is 0; without
        // this reset a restarted sequence would be invisible.
        homeFansOffsetX.value = -600f
        homeFansAlpha.value = 0f
        awayFansOffsetX.value = 600f
        awayFansAlpha.value = 0.0f
        fadeAlpha.value = 1.0f

        // Fade in names
        animate(
            0f,
            1f,
            animationSpec = tween(
                animation.teamFadeInDurationMillis,
                easing = FastOutSlowInEasing
            )
        ) { value, _ ->
            nameAlpha.value = value
        }

        // Slide in number of fans
        coroutineScope {
            // Slide and fade run in parallel, and coroutineScope suspends until both finish, so
            // the away box starts only after the home box is fully in.
            launch {
                animate(-600f, 0f, animationSpec = tween(animation.teamFadeInDurationMillis)) { value, _ ->
                    homeFansOffsetX.value = value
                }
            }
            launch {
                animate(0f, 1f, animationSpec = tween(animation.teamFadeInDurationMillis)) { value, _ ->
                    homeFansAlpha.value = value
                }
            }
        }
        // Same duration as the home phase. With teamFadeInDurationMillis = 500, names take 0–500
        // ms, home 500–1000 ms and away 1000–1500 ms.
        coroutineScope {
            launch {
                animate(600f, 0f, animationSpec = tween(animation.teamFadeInDurationMillis)) { value, _ ->
                    awayFansOffsetX.value = value
                }
            }
            launch {
                animate(0f, 1f, animationSpec = tween(animation.teamFadeInDurationMillis)) { value, _ ->
                    awayFansAlpha.value = value
                }
            }
        }
        // Holds the finished card on screen. With fadeOutDelayMills = 2000 and the 500 ms example,
        // the fade-out runs from 3500 to 4000 ms, because it reuses teamFadeInDurationMillis.
        delay(animation.fadeOutDelayMills.toDuration(DurationUnit.MILLISECONDS))

        // Fade out everything
        animate(
            1f,
            0f,
            animationSpec = tween(
                animation.teamFadeInDurationMillis,
                easing = LinearEasing
            )
        ) { value, _ ->
            fadeAlpha.value = value
        }

        // Runs only after the linear fade-out completes, so the view model never hears of
        // completion while the card is still visible.
        vm.notifyAnimationFinished()
    }

    // The outer padding uses plain dp, while the inner content is sized with jdp and jsp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(64.dp)
            .graphicsLayer {
                this.alpha = fadeAlpha.value
                // Clipping is off once fully opaque and is used only during the fade, matching the
                // inner layers.
                this.clip = fadeAlpha.value != 1f
            },
        contentAlignment = Alignment.Center
    ) {
        // Both rows have the same invisible middle spacer, so each fan box sits under its team's
        // name.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Team names
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        this.alpha = nameAlpha.value
                        this.clip = nameAlpha.value != 1f // Only clip while fading
                    },
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Home Team
                AnimationText(
                    text = animation.homeTeam.name,
                    size = 48.jsp,
                    modifier = Modifier.weight(1f),
                )

                // Versus
                // Invisible, only reserves space between the names
                AnimationText(
                    modifier = Modifier
                        .alpha(0f)
                        .padding(horizontal = 64.jdp),
                    text = "VS",
                    size = 48.jsp,
                )

                // Away Team
                AnimationText(
                    text = animation.awayTeam.name,
                    size = 48.jsp,
                    modifier = Modifier.weight(1f),
                )
            }

            // Fixed gap between the names row and the fans row; it is not animated.
            Spacer(modifier = Modifier.height(16.jdp))

            // Number of fans.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Home Team
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // translationX is in pixels and only moves the drawn layer, so layout
                            // and SpaceEvenly spacing are computed as if the box were already in
                            // place.
                            this.translationX = homeFansOffsetX.value
                            this.alpha = homeFansAlpha.value
                            this.clip = homeFansAlpha.value != 1f // Only clip while fading
                        }
                        .background(AlmerexTheme.black)
                        .padding(16.jdp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // totalHomeFans is shown as given, at the default 64 jsp size.
                    AnimationText(text = animation.totalHomeFans)
                }

                // Versus
                AnimationText(
                    modifier = Modifier
                        .alpha(0f)
                        .padding(horizontal = 64.jdp)
                        .alpha(0f),
                    text = "VS",
                    size = 48.jsp,
                )

                // Away Team
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // Mirrors the home box with a positive offset, so it enters from the
                            // right.
                            this.translationX = awayFansOffsetX.value
                            this.alpha = awayFansAlpha.value
                            this.clip = awayFansAlpha.value != 1f // Only clip while fading
                        }
                        .background(AlmerexTheme.black)
                        .padding(16.jdp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // totalAwayFans is shown as given, at the default 64 jsp size.
                    AnimationText(text = animation.totalAwayFans)
                }
            }
        }
    }
}

/**
 * Shared style for every label: bold, centered, in the theme font, white and 64 jsp unless
 * overridden.
 */
@Composable
private fun AnimationText(
    modifier: Modifier = Modifier,
    text: String,
    size: TextUnit = 64.jsp,
    color: Color = AlmerexTheme.white,
) {
    // lineHeight = 1.em makes each line exactly as tall as the font size, so multi-line team names
    // stay compact.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        fontFamily = AlmerexTheme.fontFamily(),
        textAlign = TextAlign.Center,
        lineHeight = 1.em,
    )
}
