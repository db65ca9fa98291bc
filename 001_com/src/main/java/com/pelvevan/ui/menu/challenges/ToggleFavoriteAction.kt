/*
 * Click action that asks the view model to set a challenge's favorite flag to the opposite of the
 * favorite value in the captured row.
 */
package com.pelvevan.ui.menu.challenges

import com.pelvevan.ui.menu.challenges.data.ChallengeRow

internal class ToggleFavoriteAction(
    private val viewModel: ChallengesListScreenModel,
    private val row: ChallengeRow
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavorite(
            challengeId = row.data.id,
            favorite = !row.userState.favorite
        )
    }
}
