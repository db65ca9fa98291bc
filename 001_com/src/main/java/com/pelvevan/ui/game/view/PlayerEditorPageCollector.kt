/*
 * Tracks the current pager page and runs the latest save-marking action whenever the pager moves
 * away from the "Markings" tab.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerEditorPageCollector(
    private val previousPage: Ref.IntRef,
    private val tabs: List<String>,
    private val latestSaveMarking: State<() -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(it: Int) {
        // For example, with Markings at index 2, moving from page 2 to page 0 saves, while
        // re-emitting page 2 does not.
        if (previousPage.element == tabs.indexOf("Markings") && it != previousPage.element) {
            playerEditorSaveMarking(latestSaveMarking).invoke()
        }
        previousPage.element = it
    }
}
