/*
 * Draws the challenges page and one row of it. The page collects the screen model's rows and hands
 * a lazy list the count, together with a key, content type and item content. ChallengeItemKey,
 * ChallengeItemContentType and ChallengeItemContent build these from the same rows, and the
 * content also gets the model and the navigator. ChallengeListRow lays out one row, clickable as a
 * whole, with the striping chosen by its caller.
 */
package com.pelvevan.ui.menu.challenges

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.MenuScreenWithTitle
import com.pelvevan.ui.menu.challenges.data.ChallengeRow

/**
 * The challenges page: one row per shipped challenge, opened with a click.
 */
@Composable
fun ChallengesListContent(menuViewModel: MenuViewModel, viewModel: ChallengesListScreenModel) {
    // Throws if no Voyager navigator is provided, so this content must be shown inside one.
    val navigator = LocalNavigator.currentOrThrow
    // The model replaces the list after a favourite toggle or a finished challenge, which redraws
    // the rows.
    val rows by viewModel.rows.collectAsState()
    MenuScreenWithTitle(menuViewModel, "Challenges", pageImage = {}) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 16.dp)) {
            // Keys are the challenge id strings. Lazy lists need distinct keys, so ids must be
            // unique across rows.
            items(
                count = rows.size,
                key = ChallengeItemKey({ _, row -> row.data.id.value }, rows),
                contentType = ChallengeItemContentType(rows),
                itemContent = ChallengeItemContent(rows, viewModel, navigator),
            )
        }
    }
}

/**
 * A challenge in the list: favourite star, solved trophy, description and tags.
 */
@Composable
fun ChallengeListRow(
    row: ChallengeRow,
    alternativeBackground: Boolean,
    onOpenChallenge: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The background comes before clickable and padding, so the stripe and the click area cover
    // the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (alternativeBackground) AlmerexTheme.rulebookPaperMediumDark.copy(alpha = 0.5f) else Color.Transparent)
            .clickable(onClick = onOpenChallenge)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FavoriteStar(isFavorite = row.userState.favorite, onToggle = onToggleFavorite)
        SolvedTrophy(row.userState)
        // Weight 1 lets the description take the width left over by the star, trophy and tags.
        Text(row.data.description, Modifier.weight(1f), color = AlmerexTheme.contentTextColor, fontSize = 18.sp)
        ChallengeMetadataTags(row.data.category, row.data.gameVersion, row.data.gameType)
    }
}
