/*
 * Produces the item lambda for a lazy list of challenges. For each index it looks up the row (an
 * index outside items throws) and shades odd indices, such as 3, with the alternate background. It
 * then passes ChallengeListRow click actions bound to that row.
 */
package com.pelvevan.ui.menu.challenges

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

import com.pelvevan.ui.menu.challenges.data.ChallengeRow

@Suppress("NOTHING_TO_INLINE")
internal inline fun ChallengeItemContent(
    items: List<ChallengeRow>,
    viewModel: ChallengesListScreenModel,
    navigator: Navigator,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val row = items[index]
    val isAlternate = index % 2 == 1
    val onOpenChallenge = remember(viewModel, navigator, row) {
        // Kept across recompositions until the view model, navigator or row changes.
        OpenChallengeAction(viewModel = viewModel, navigator = navigator, row = row)
    }
    val onToggleFavorite = remember(viewModel, row) {
        ToggleFavoriteAction(viewModel = viewModel, row = row)
    }
    ChallengeListRow(
        row = row,
        alternativeBackground = isAlternate,
        onOpenChallenge = onOpenChallenge,
        onToggleFavorite = onToggleFavorite,
    )
}
