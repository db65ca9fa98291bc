/*
 * Runs two action nodes in order: RollFanFactor turns one DiceRollResults into both teams' fan
 * factors and moves to RollWeather, which reads two D6, sets the weather from the rules' flow
 * table and exits. Entering and leaving the procedure issue no commands, so every state change
 * comes from these two actions.
 */
package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetFanFactor
import com.pelvevan.engine.common.commands.SetWeather
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.procedures.tables.injury.readTwoD6
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Before the first kick-off: each team's fans, a D3 (home first, one DiceRollResults) plus its
 * dedicated fans; then the weather, two D6 on the rules' weather table.
 */
object PreGame : Procedure() {
    override val initialNode: Node = RollFanFactor

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object RollFanFactor : ActionNode() {
        /**
         * The home team's coach supplies this one action for both teams' dice.
         */
        override fun actionOwner(state: Game, rules: Rules): Team = state.homeTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // The action is rejected unless it is a DiceRollResults holding exactly two rolls,
            // both D3; an extra roll or any non-D3 result throws even when two D3 are present.
            val dice = (action as? DiceRollResults)?.rolls?.filterIsInstance<D3Result>()?.takeIf { it.size == 2 && action.rolls.size == 2 }
                ?: throw InvalidGameStateException("Expected two D3 (home, away): $action")
            // The first D3 is the home team's and the second the away team's; e.g. a D3 of 2 with
            // 3 dedicated fans gives a fan factor of 5.
            val home = dice[0].value + state.homeTeam.dedicatedFans
            val away = dice[1].value + state.awayTeam.dedicatedFans
            return compositeCommandOf(
                SetFanFactor(state.homeTeam, home),
                SetFanFactor(state.awayTeam, away),
                SimpleReport("Fans: ${state.homeTeam.name} $home, ${state.awayTeam.name} $away"),
                GotoNode(RollWeather),
            )
        }
    }

    object RollWeather : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.homeTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val dice = readTwoD6(action)
            // readTwoD6 decides what a valid action is; its two values go to the weather table in
            // the order it returns them, and the procedure exits right after setting the weather.
            val weather = rules.flow.weatherTable.roll(dice[0], dice[1])
            return compositeCommandOf(SetWeather(weather), SimpleReport("Weather: $weather"), ExitProcedure())
        }
    }
}
