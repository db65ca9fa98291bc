/*
 * Draws a team's roster as a fixed-width table: a header line in the home or away colour, a bold
 * row of column titles, then one row per player sorted by number, with every other row shaded. The
 * nested TableRow sizes each cell as a share of tableWidth taken from weights.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.model.ModelRef

/**
 * A team's name, re-rolls and players with their numbers, positions, characteristics and skills,
 * under a header in the team's colour.
 */
@Composable
fun TeamTable(tableWidth: Dp, team: ModelRef<Team?>, isOnHomeTeam: Boolean) {
    // With no team model nothing is drawn.
    val model = team.model ?: return
    val color = if (isOnHomeTeam) AlmerexTheme.homeTeamColor else AlmerexTheme.awayTeamColor
    // Nine shares, one per column, that sum to 1.0; e.g. at 800 dp the Skills column gets 264 dp.
    // Each row must have exactly nine cells, since the cells index into this list.
    val weights = listOf(0.05f, 0.22f, 0.15f, 0.05f, 0.05f, 0.05f, 0.05f, 0.05f, 0.33f)
    @Composable
    fun TableRow(cells: List<String>, background: Color, textColor: Color, bold: Boolean = false) {
        Row(Modifier.width(tableWidth).background(background).padding(vertical = 4.dp)) {
            cells.forEachIndexed { i, text ->
                Text(text, Modifier.width(tableWidth * weights[i]).padding(horizontal = 4.dp), color = textColor, fontWeight = if (bold) FontWeight.Bold else null)
            }
        }
    }
    Column {
        Text("${model.name} - ${model.roster.name}, ${model.rerolls} re-rolls", Modifier.width(tableWidth).background(color).padding(8.dp), color = AlmerexTheme.white, fontWeight = FontWeight.Bold)
        TableRow(listOf("#", "Name", "Position", "MA", "ST", "AG", "PA", "AV", "Skills"), AlmerexTheme.rulebookPaperMediumDark, AlmerexTheme.contentTextColor, bold = true)
        // Rows are counted after sorting, so the first player row (row 0) is unshaded and shading
        // alternates by displayed place, not by number. AG and AV get a "+" suffix, and PA shows
        // "-" when the player has none.
        model.players.sortedBy { it.number.value }.forEachIndexed { row, player ->
            TableRow(
                listOf(
                    player.number.value.toString(), player.name, player.position.title, player.move.toString(), player.strength.toString(),
                    "${player.agility}+", player.passing?.let { "$it+" } ?: "-", "${player.armour}+", player.skills.joinToString { it.name },
                ),
                if (row % 2 == 0) Color.Transparent else AlmerexTheme.rulebookPaperMediumDark.copy(alpha = 0.5f),
                AlmerexTheme.contentTextColor,
            )
        }
    }
}
