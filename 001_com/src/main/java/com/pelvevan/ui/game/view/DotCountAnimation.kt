/*
 * Cycles the dot count through 0, 1, 2, 3 every half second until cancelled.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun animateDotCount(dotCount: MutableState<Int>) {
    while (true) {
        dotCount.value = (dotCount.value + 1) % 4
        delay(500)
    }
}
