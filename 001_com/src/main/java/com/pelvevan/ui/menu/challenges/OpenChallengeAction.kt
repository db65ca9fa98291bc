/*
 * Wraps opening a challenge as a no-argument function that captures the view model, navigator and
 * row, so a click handler only has to call invoke.
 */
package com.pelvevan.ui.menu.challenges

import cafe.adriel.voyager.navigator.Navigator

import com.pelvevan.ui.menu.challenges.data.ChallengeRow

internal class OpenChallengeAction(
    private val viewModel: ChallengesListScreenModel,
    private val navigator: Navigator,
    private val row: ChallengeRow
) : () -> Unit {
    override fun invoke() {
        viewModel.openChallenge(
            navigator = navigator,
            row = row
        )
    }
}
