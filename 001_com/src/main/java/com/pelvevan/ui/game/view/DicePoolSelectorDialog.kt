/*
 * Shows a modal dialog for choosing one rolled die from each dice pool in a
 * DicePoolUserInputDialog, and sends those choices to the DialogsViewModel. A snapshot list holds
 * one selected die index per pool, seeded at random and changed by taps on the dice buttons.
 * Confirming turns each pool's selected die into a DicePoolChoice, wraps them all in a
 * DicePoolResultsSelected action and passes it to the view model under the dialog's next action
 * id. Dismissing only hides the dialog and sends nothing.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DicePoolChoice
import com.pelvevan.engine.actions.DicePoolResultsSelected
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.game.dialogs.DicePoolUserInputDialog
import com.pelvevan.ui.game.viewmodel.DialogsViewModel
import kotlin.random.Random

/**
 * This dialog allows the user to select which result they want in cases where multiple dice were
 * rolled together.
 *
 * Only one result is selected from each dice pool.
 */
@Composable
fun DicePoolSelectorDialog(
    dialog: DicePoolUserInputDialog,
    vm: DialogsViewModel,
) {
    // Keyed on the dialog, so a new dialog instance starts visible again even if the previous one
    // was hidden by confirm or dismiss.
    var showDialog by remember(dialog) { mutableStateOf(true) }
    if (showDialog) {
        // Holds one entry per pool, in the same order as dialog.dice, and each entry is an index
        // into that pool's dice. Keying on the dialog keeps taps across recompositions but resets
        // them for a new dialog.
        val selectedRollIndex = remember(dialog) { mutableStateListOf<Int>().apply {
            // Seeds each pool with a random valid index; for a pool of 3 dice, nextInt(3) gives 0,
            // 1 or 2.
            dialog.dice.forEach { add(Random.nextInt(it.second.dice.size)) }
        } }
        // The border uses the owning team's colour, and green when the dialog has no owner.
        val homeTeamColor = when {
            dialog.owner?.isHomeTeam == true -> AlmerexTheme.homeTeamColor
            dialog.owner?.isHomeTeam == false -> AlmerexTheme.awayTeamColor
            else -> Color.Green
        }

        // Dismissing hides the dialog without sending any action, so the view model receives a
        // choice only through the confirm button.
        AlertDialog(
            onDismissRequest = {
                showDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        showDialog = false
                        val list = dialog.dice.mapIndexed { i, el ->
                            val selectedRoll = el.second.dice[selectedRollIndex[i]]
                            // Sends exactly one selected roll per pool, tagged with the pool's id
                            // so the engine can match it to the right roll.
                            DicePoolChoice(
                                el.second.id,
                                listOf(DicePoolChoice.SelectedDiceRoll(selectedRoll.result)),
                            )
                        }
                        val selectedResultsAction = DicePoolResultsSelected(list)
                        vm.userActionSelected(dialog.nextActionId, selectedResultsAction)
                    }
                ) {
                    Text(text = "Set Dice")
                }
            },
            modifier = Modifier.border(4.dp, homeTeamColor, RoundedCornerShape(4.dp)),
            title = {
                Text(text = dialog.dialogTitle)
            },
            text = {
                Column(
                    modifier = Modifier.padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each pool gets a divider and one row of buttons, one button per die, so the
                    // pool's index matches its slot in selectedRollIndex.
                    Text(text = dialog.message)
                    dialog.dice.forEachIndexed { poolIndex, el ->
                        HorizontalDivider(modifier = Modifier.padding(top = 8.dp, bottom = 8.dp), thickness = 1.dp, color = Color.LightGray)
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The inner el shadows the pool pair, so inside this loop el is a
                            // single die.
                            el.second.dice.forEachIndexed { diceIndex, el ->
                                val selected = remember(dialog) { derivedStateOf { selectedRollIndex[poolIndex] == diceIndex } }
                                val result = el.result
                                // Block dice are drawn as square icon buttons, and any other
                                // result is shown as its number.
                                if (result is DBlockResult) {
                                    val colors = ButtonDefaults.buttonColors(
                                        containerColor = if (selected.value) MaterialTheme.colorScheme.primary else AlmerexTheme.diceBackground
                                    )
                                    // The block result's name is used as the image's content
                                    // description for accessibility.
                                    val description = result.blockResult.name
                                    // Tapping writes this die's index into the pool's slot; for
                                    // example, tapping the second die of pool 0 sets
                                    // selectedRollIndex[0] = 1 and deselects the others in that
                                    // row.
                                    Button(
                                        onClick = {
                                            selectedRollIndex[poolIndex] = diceIndex
                                        },
                                        modifier = Modifier.weight(1f).aspectRatio(1f),
                                        colors = colors
                                    ) {
                                        Image(
                                            painter = ICON_FACTORY.getDiceIcon(result),
                                            contentDescription = description,
                                            modifier = Modifier.fillMaxSize(),
                                            alignment = Alignment.Center,
                                            contentScale = ContentScale.Fit,
                                        )
                                    }
                                } else {
                                    // Non-block dice use the background colour when unselected,
                                    // while block dice use the theme's dice background.
                                    val colors = ButtonDefaults.buttonColors(
                                        containerColor = if (selected.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background
                                    )
                                    // Only weight is applied here with no aspect ratio, so number
                                    // buttons share the row width but keep their default height.
                                    Button(
                                        onClick = {
                                            selectedRollIndex[poolIndex] = diceIndex
                                        },
                                        modifier = Modifier.weight(1f),
                                        colors = colors
                                    ) {
                                        // The text colour flips to onPrimary when selected so it
                                        // stays readable on the primary container.
                                        Text(
                                            text = result.value.toString(),
                                            color = if (selected.value) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = true,
                scrimColor = Color.Black.copy(alpha = 0.6f)
            )
        )
    }
}
