/*
 * Runs the optional steps around a block, plus the fire-breathing and chomp attacks, each as a
 * small procedure that reads an existing context and adds none of its own. PileDriverStep and
 * HitAndRunStep read BlockContext and skip themselves when a turnover is flagged or the attacker
 * is down. Otherwise they wait for the attacker's team to confirm, pick a square or cancel.
 * BreatheFireStep and ChompStep store a PlayerSelected target in their context, run a child roll
 * procedure and act on the roll it stores. Pile Driver and Breathe Fire hand any ball left
 * bouncing to BounceLooseBallNode before exiting.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.context.BreatheFireContext
import com.pelvevan.engine.bb2025.context.ChompContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.SetSkillUsed
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.actions.target.isAdjacentStandingOpponent
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.model.marks
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Pile Driver: after a block that knocked the defender down, an attacker with the skill may be
 * placed prone to leave the defender stunned (Confirm), or decline (Cancel).
 */
object PileDriverStep : Procedure() {
    override val initialNode: Node = CheckPileDriver

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object CheckPileDriver : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // All must hold: no turnover from the block, an attacker still standing with Pile
            // Driver available, and a prone defender on the pitch rather than in a dogout.
            val usable = !ctx.turnOver && ctx.attacker.isStanding && ctx.attacker.isSkillAvailable(SkillType.PILE_DRIVER) &&
                ctx.defender.state == PlayerPitchState.PRONE && ctx.defender.location is PitchCoordinate
            return if (usable) GotoNode(ChooseToUsePileDriver) else ExitProcedure()
        }
    }

    object ChooseToUsePileDriver : ActionNode() {
        /**
         * The attacker's team makes this choice.
         */
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<BlockContext>().attacker.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            return when (action) {
                is Cancel -> ExitProcedure()
                is Confirm -> compositeCommandOf(
                    ReportSkillUsed(ctx.attacker, SkillType.PILE_DRIVER),
                    knockDownCommands(ctx.attacker),
                    SetPlayerState(ctx.defender, PlayerPitchState.STUNNED, false),
                    GotoNode(CheckBounce),
                )
                else -> throw InvalidGameStateException("Expected Confirm or Cancel: $action")
            }
        }
    }

    object CheckBounce : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (state.bouncingBall() != null) compositeCommandOf(SetTurnOver(TurnOver.STANDARD), GotoNode(BounceBall)) else ExitProcedure()
    }

    /**
     * Built once on the object; the lambda gives ExitProcedure as the step after the bounce.
     */
    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}

/**
 * Hit and Run: after a block, a standing attacker with the skill may step into a free adjacent
 * square that no standing opponent marks (PitchSquareSelected), or decline (Cancel).
 */
object HitAndRunStep : Procedure() {
    override val initialNode: Node = CheckHitAndRun

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object CheckHitAndRun : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // The same gates as Pile Driver, without any condition on the defender.
            val usable = !ctx.turnOver && ctx.attacker.isStanding && ctx.attacker.isSkillAvailable(SkillType.HIT_AND_RUN)
            return if (usable) GotoNode(ChooseSquare) else ExitProcedure()
        }
    }

    object ChooseSquare : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<BlockContext>().attacker.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val attacker = state.getContext<BlockContext>().attacker
            return when (action) {
                is Cancel -> ExitProcedure()
                is PitchSquareSelected -> {
                    val square = action.coordinate
                    // Checks every player of the other team with marks(square), not only the
                    // player just blocked.
                    val marked = state.otherTeam(attacker.team).players.any { it.marks(square) }
                    // Any failing condition throws without moving the attacker: the square must be
                    // on the pitch, adjacent to the attacker, empty and unmarked.
                    if (!square.isOnPitch(rules) || !square.isAdjacent(attacker.coordinates) || state.getPlayerAt(square) != null || marked) {
                        throw InvalidGameStateException("Hit and Run cannot move to $square")
                    }
                    compositeCommandOf(ReportSkillUsed(attacker, SkillType.HIT_AND_RUN), SetPlayerLocation(attacker, square), ExitProcedure())
                }
                else -> throw InvalidGameStateException("Expected a square or Cancel: $action")
            }
        }
    }
}

/**
 * Breathing fire at an adjacent standing opponent (PlayerSelected), decided by [BreatheFireRoll]:
 * 1 the attacker is knocked down (a turnover), 2-3 no effect, 4-5 the target is placed prone, 6
 * the target is knocked down.
 */
object BreatheFireStep : Procedure() {
    override val initialNode: Node = SelectTarget

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Maps the final D6 value: 1 means the attacker goes down, 2 or 3 nothing, 4 or 5 the target
     * is placed prone, and 6 (or any value outside 1 to 5) the target is knocked down.
     */
    fun result(value: Int): BreatheFireResult = when (value) {
        1 -> BreatheFireResult.ATTACKER_KNOCKED_DOWN
        2, 3 -> BreatheFireResult.NO_EFFECT
        4, 5 -> BreatheFireResult.TARGET_PLACED_PRONE
        else -> BreatheFireResult.TARGET_KNOCKED_DOWN
    }

    object SelectTarget : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val ctx = state.getContext<BreatheFireContext>()
            // Anything other than PlayerSelected throws, and the target must be an adjacent
            // standing opponent before the context is touched.
            val target = (action as? PlayerSelected)?.getPlayer(state) ?: throw InvalidGameStateException("Expected a target player: $action")
            if (!isAdjacentStandingOpponent(ctx.attacker, target)) throw InvalidGameStateException("Not a valid target: ${target.name}")
            // The target is stored as defender, which ApplyResult later asserts is non-null.
            return compositeCommandOf(UpdateContext(ctx.copy(defender = target)), ReportSkillUsed(ctx.attacker, SkillType.BREATHE_FIRE), GotoNode(Roll))
        }
    }

    object Roll : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = BreatheFireRoll
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(ApplyResult)
    }

    object ApplyResult : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BreatheFireContext>()
            // breatheRoll must have been set by BreatheFireRoll. The mapped result is also stored
            // back in the context for later readers.
            val result = result(ctx.breatheRoll!!.result.value)
            return buildCompositeCommand {
                add(UpdateContext(ctx.copy(result = result)))
                when (result) {
                    // A 1 both knocks the attacker down and raises a standard turnover.
                    BreatheFireResult.ATTACKER_KNOCKED_DOWN -> { add(knockDownCommands(ctx.attacker)); add(SetTurnOver(TurnOver.STANDARD)) }
                    BreatheFireResult.NO_EFFECT -> { }
                    BreatheFireResult.TARGET_PLACED_PRONE -> add(knockDownCommands(ctx.defender!!))
                    // The 6 case passes STUNNED to knockDownCommands, while the 4 or 5 case takes
                    // its default.
                    BreatheFireResult.TARGET_KNOCKED_DOWN -> add(knockDownCommands(ctx.defender!!, PlayerPitchState.STUNNED))
                }
                // Every result passes through CheckBounce, since a knock-down may leave a ball
                // bouncing.
                add(GotoNode(CheckBounce))
            }
        }
    }

    object CheckBounce : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (state.bouncingBall() != null) GotoNode(BounceBall) else ExitProcedure()
    }

    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}

/**
 * Chomping an adjacent standing opponent (PlayerSelected), decided by [ChompRoll]: on a success
 * the target is held fast and loses its tackle zones.
 */
object ChompStep : Procedure() {
    override val initialNode: Node = SelectTarget

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object SelectTarget : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val ctx = state.getContext<ChompContext>()
            val target = (action as? PlayerSelected)?.getPlayer(state) ?: throw InvalidGameStateException("Expected a target player: $action")
            if (!isAdjacentStandingOpponent(ctx.attacker, target)) throw InvalidGameStateException("Not a valid target: ${target.name}")
            // The target goes into ChompContext, and Roll.onExitNode later asserts it is non-null.
            return compositeCommandOf(UpdateContext(ctx.copy(target = target)), ReportSkillUsed(ctx.attacker, SkillType.CHOMP), GotoNode(Roll))
        }
    }

    object Roll : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ChompRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val ctx = state.getContext<ChompContext>()
            val target = ctx.target!!
            // A null isSuccess is treated like false; only true applies the chomp.
            return if (ctx.isSuccess == true) {
                compositeCommandOf(
                    SimpleReport("${target.name} is chomped"),
                    SetPlayerState(target, target.state, false),
                    ExitProcedure(),
                )
            } else {
                ExitProcedure()
            }
        }
    }
}
