/*
 * Shows and edits one team's coach through a CoachSetupComponentModel. It collects the model's
 * flows for the name, the coach type, the list of AI players and the chosen AI player as state,
 * and sends every change back through the model's update methods. It keeps no state of its own, so
 * the field and the chips show only what the flows hold.
 */
package com.pelvevan.ui.menu.components.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.engine.model.CoachType

/**
 * The coach of one team: a name, and whether a person or the computer (with which player) coaches.
 */
@Composable
fun CoachSetupComponent(viewModel: CoachSetupComponentModel) {
    val name by viewModel.coachName.collectAsState()
    val type by viewModel.coachType.collectAsState()
    val aiPlayers by viewModel.aiPlayers.collectAsState()
    val aiPlayer by viewModel.selectedAiPlayer.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, viewModel::updateCoachName, Modifier.width(400.dp), label = ComposableSingletonsCoachSetupComponentKt.coachNameLabel, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // One chip for each CoachType entry. Its label is the name in lower case with the
            // first letter capitalised, so COMPUTER shows as Computer.
            CoachType.entries.forEach { entry ->
                FilterChip(type == entry, onClick = { viewModel.updatePlayerType(entry) }, label = { Text(entry.name.lowercase().replaceFirstChar { it.uppercase() }) })
            }
            // The AI player chips show only while the computer coaches; hiding them does not clear
            // the selection here.
            if (type == CoachType.COMPUTER) {
                // A chip is selected when its player equals the chosen one. AiPlayer is a data
                // class, so two players with the same name count as equal.
                aiPlayers.forEach { player ->
                    FilterChip(aiPlayer == player, onClick = { viewModel.updateSelectedAiPlayer(player) }, label = { Text(player.name) })
                }
            }
        }
    }
}
