package com.pelvevan.ui.game.view

import androidx.compose.material3.TabIndicatorScope
import androidx.compose.runtime.Composable

// Top level composable lambdas used by the tab rows in PlayerEditorCard.
// All of them are empty, so the tab rows render without an indicator or divider.
object ComposableSingletonsPlayerEditorCardKt {
    // Indicator of the PrimaryScrollableTabRow
    internal val scrollableTabRowIndicator: @Composable TabIndicatorScope.() -> Unit = {}

    // Divider of the PrimaryScrollableTabRow
    internal val scrollableTabRowDivider: @Composable () -> Unit = {}

    // Indicator of the PrimaryTabRow
    internal val tabRowIndicator: @Composable TabIndicatorScope.() -> Unit = {}

    // Divider of the PrimaryTabRow
    internal val tabRowDivider: @Composable () -> Unit = {}
}
