/*
 * Offers Safe Pair of Hands through three nodes: CheckSafePairOfHands, then
 * ChooseToUseSafePairOfHands, then PlaceBall. No context is kept. Each node recomputes the holder
 * from the current ball and player positions. Declining the skill, or having no holder, exits with
 * the ball left as it was for the caller to handle.
 */
package com.pelvevan.engine.bb2025.skills

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * A ball carrier with Safe Pair of Hands who went down may, instead of letting the ball bounce,
 * place it in a free square next to it (PitchSquareSelected).
 */
object SafePairOfHandsStep : Procedure() {
    override val initialNode: Node = CheckSafePairOfHands

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /** The player lying where the bouncing ball is, if it has Safe Pair of Hands. */
    fun holder(state: Game): Player? = (state.bouncingBall()?.location as? PitchCoordinate)?.let { state.getPlayerAt(it) }
        ?.takeIf { !it.isStanding && it.getSkill(SkillType.SAFE_PAIR_OF_HANDS) != null }

    object CheckSafePairOfHands : ComputationNode() {
        /**
         * holder is null when no ball is bouncing, when the ball is not on a pitch coordinate,
         * when nobody is in its square, or when that player is standing or lacks the skill.
         */
        override fun apply(state: Game, rules: Rules): Command = if (holder(state) != null) GotoNode(ChooseToUseSafePairOfHands) else ExitProcedure()
    }

    object ChooseToUseSafePairOfHands : SkillDecision(SkillType.SAFE_PAIR_OF_HANDS) {
        /**
         * The !! relies on CheckSafePairOfHands having found a holder in the same state.
         */
        override fun player(state: Game): Player = holder(state)!!
        override fun use(state: Game, rules: Rules): Command = GotoNode(PlaceBall)
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }

    object PlaceBall : ActionNode() {
        /**
         * The holder's own team picks the square.
         */
        override fun actionOwner(state: Game, rules: Rules): Team = holder(state)!!.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val square = (action as? PitchSquareSelected)?.coordinate ?: throw InvalidGameStateException("Expected a square: $action")
            // The square must be on the pitch, adjacent to the holder and empty. Otherwise an
            // exception is thrown and nothing is applied.
            if (!square.isOnPitch(rules) || !square.isAdjacent(holder(state)!!.coordinates) || state.getPlayerAt(square) != null) {
                throw InvalidGameStateException("Cannot place the ball on $square")
            }
            val ball = state.bouncingBall()!!
            // Puts the ball on the ground in the chosen square, then ends the procedure.
            return compositeCommandOf(SetBallState.onGround(ball), SetBallLocation(ball, square), ExitProcedure())
        }
    }
}
