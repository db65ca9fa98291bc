/*
 * On each emitted game snapshot, rewrites five text states with the player's base stats, read from
 * the player card given at construction rather than from the snapshot itself.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.model.UiPlayerCard
import kotlinx.coroutines.flow.FlowCollector

internal class StatsSelectorCollector(
    private val player: UiPlayerCard,
    private val baseMoveDelegate: MutableState<String>,
    private val baseStrengthDelegate: MutableState<String>,
    private val baseAgilityDelegate: MutableState<String>,
    private val basePassingDelegate: MutableState<String>,
    private val baseArmourDelegate: MutableState<String>,
) : FlowCollector<UiGameSnapshot> {
    override suspend fun emit(value: UiGameSnapshot) {
        // Movement and strength are shown as bare numbers, for example 6.
        statsSelectorSetBaseMove(baseMoveDelegate, player.model.baseMove.toString())
        statsSelectorSetBaseStrength(baseStrengthDelegate, player.model.baseStrength.toString())
        // Agility, passing and armour get a trailing plus, so 3 becomes "3+".
        statsSelectorSetBaseAgility(baseAgilityDelegate, "${player.model.baseAgility}+")
        // A null passing value is shown as "-" instead.
        statsSelectorSetBasePassing(basePassingDelegate, player.model.basePassing?.let { "$it+" } ?: "-")
        statsSelectorSetBaseArmour(baseArmourDelegate, "${player.model.baseArmorValue}+")
    }
}
