/*
 * Animates the given pager to a fixed page index when invoked from a coroutine.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.pager.PagerState

private class TabScrollAction(
    private val pagerStateTop: PagerState,
    private val index: Int,
) {

    suspend operator fun invoke() {
        pagerStateTop.animateScrollToPage(index)
    }
}
