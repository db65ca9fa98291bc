package com.pelvevan.ui.game.view

import androidx.compose.material3.TabIndicatorScope
import androidx.compose.runtime.Composable

// Top level composable lambdas used by the tab rows in PlayerEditorCard.
// All of them are empty, so the tab rows render without an indicator or divider.
object `ComposableSingletons$PlayerEditorCardKt` {
    // Indicator of the PrimaryScrollableTabRow
    internal val `lambda$-215510342`: @Composable TabIndicatorScope.() -> Unit = {}

    // Divider of the PrimaryScrollableTabRow
    internal val `lambda$-1212844475`: @Composable () -> Unit = {}

    // Indicator of the PrimaryTabRow
    internal val `lambda$-1677228386`: @Composable TabIndicatorScope.() -> Unit = {}

    // Divider of the PrimaryTabRow
    internal val `lambda$904602921`: @Composable () -> Unit = {}
}
