package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector which waits for the loading state to be reported as loaded, and then sets `showGameScreen`
 * once at least `minimumLoadingTime` has passed since `startTime`.
 */
internal class LoadingScreenCollector<T>(val startTime: Instant, val minimumLoadingTime: Duration, val showGameScreen: MutableState<Boolean>): FlowCollector<Boolean> {
    /**
     * Loads reported as not yet loaded are ignored, and showGameScreen is only ever set to true.
     */
    override suspend fun emit(isLoaded: Boolean) {
        if (isLoaded) {
            val loadingTime = Clock.System.now() - startTime
            // If loading already took longer than the minimum, this is negative and delay returns
            // at once. Example: 2s minimum minus 0.5s elapsed waits 1.5s.
            val timeToWait = minimumLoadingTime - loadingTime
            delay(timeToWait)
            showGameScreen.value = true
        }
    }
}
