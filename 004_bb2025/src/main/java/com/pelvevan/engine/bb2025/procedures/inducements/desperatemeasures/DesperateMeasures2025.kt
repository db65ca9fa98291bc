/*
 * Two inducement procedures that read the UseInducementContext. Discarded Banana Skin has one
 * action node: the player's team supplies a D6 for an unmodified agility test. A pass ends the
 * procedure. A fail knocks the player down, sets a turnover, and goes on to bounce the ball if the
 * player held it. Set Piece only reports the play and exits, with no dice and no state change.
 */
package com.pelvevan.engine.bb2025.procedures.inducements.desperatemeasures

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.UseInducementContext
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.assertContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.testAgainstAgility
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Discarded Banana Skin: the player who entered the tackle zone must pass an Agility test (a D6)
 * or slip and fall over, which is a turnover.
 */
object DiscardedBananaSkin : Procedure() {
    override val initialNode: Node = Slip
    override val rollType: DiceRollType = DiceRollType.DODGE

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Checks both that the context exists and that it names a player, so the player!! reads in
     * Slip hold.
     */
    override fun isValid(state: Game, rules: Rules) {
        state.assertContext<UseInducementContext>()
        if (state.getContext<UseInducementContext>().player == null) throw InvalidGameStateException("Discarded Banana Skin needs a player")
    }

    object Slip : ActionNode() {
        /**
         * The player's own team supplies the die.
         */
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<UseInducementContext>().player!!.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val player = state.getContext<UseInducementContext>().player!!
            // No modifiers are passed, so opponents marking the player do not change the test.
            if (testAgainstAgility(player, d6, emptyList())) {
                return compositeCommandOf(SimpleReport("${player.name} avoids the banana skin"), ExitProcedure())
            }
            // The hasBall check runs on the state before any of these commands are applied, so it
            // reflects whether the player held the ball when it slipped.
            return compositeCommandOf(
                SimpleReport("${player.name} slips on a banana skin"),
                knockDownCommands(player),
                SetTurnOver(TurnOver.STANDARD),
                if (player.hasBall()) GotoNode(BounceBall) else ExitProcedure(),
            )
        }
    }

    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}

/**
 * Set Piece: played as a Pass action is performed; the play is announced to both coaches.
 */
object SetPiece : Procedure() {
    override val initialNode: Node = Announce

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Only a report is made and the procedure exits; nothing in the game state changes here.
     */
    object Announce : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val context = state.getContext<UseInducementContext>()
            return compositeCommandOf(SimpleReport("${context.team.name} runs a Set Piece"), ExitProcedure())
        }
    }
}
