/*
 * Runs the Fireball spell as a loop of nodes. SelectSquare fixes the list of targets. Control then
 * cycles through NextTarget, RollForTarget and KnockDowns, and back to NextTarget, until every
 * target has rolled. After that, any bouncing ball is bounced once before the procedure exits.
 * FireballContext is added on entry and removed on exit. It carries the casting team, the target
 * list and the count of rolls made, and that count is also the index of the next target. The team
 * is read from UseInducementContext, so that context must exist when the procedure starts.
 */
package com.pelvevan.engine.bb2025.procedures.inducements.spells

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.context.UseInducementContext
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.ResolveKnockDownsNode
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The players a Fireball hits and how many have rolled.
 */
data class FireballContext(
    val team: Team,
    val targets: List<Player> = emptyList(),
    val rolled: Int = 0,
) : ProcedureContext

/**
 * Casting Fireball: the casting team picks a square (PitchSquareSelected); each standing player in
 * it and the eight squares around it, in turn, is knocked down on a D6 of 4+, with an armour roll.
 */
object FireballSpell : Procedure() {
    override val initialNode: Node = SelectSquare
    override val rollType: DiceRollType = DiceRollType.WIZARD

    /**
     * Throws if no UseInducementContext is present, because getContext is called without a
     * fallback.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command = AddContext(FireballContext(state.getContext<UseInducementContext>().team))
    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingType(FireballContext::class)

    object SelectSquare : ActionNode() {
        // The casting team chooses the square.
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<FireballContext>().team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // Any other action type is rejected by throwing, so the node never moves on without a
            // square.
            val square = (action as? PitchSquareSelected)?.coordinate ?: throw InvalidGameStateException("Expected a square: $action")
            if (!square.isOnPitch(rules)) throw InvalidGameStateException("Not on the pitch: $square")
            // Takes every standing player on either team whose location is a PitchCoordinate
            // within distance 1 of the square, the chosen square included. Players off the pitch
            // never match. The list is sorted by y, then x, so (5,3) rolls before (4,4).
            val targets = state.players
                .filter { it.isStanding && (it.location as? PitchCoordinate)?.let { c -> c.distanceTo(square) <= 1 } == true }
                .sortedWith(compareBy({ it.coordinates.y }, { it.coordinates.x }))
            // The targets are stored once here. Later moves or knock-downs do not change the list.
            // An empty list sends NextTarget straight to the ball check.
            return compositeCommandOf(UpdateContext(state.getContext<FireballContext>().copy(targets = targets)), GotoNode(NextTarget))
        }
    }

    object NextTarget : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val context = state.getContext<FireballContext>()
            return when {
                // rolled is the index of the next target. With 3 targets, rolled values 0, 1 and 2
                // lead to a roll, and 3 moves on.
                context.rolled < context.targets.size -> GotoNode(RollForTarget)
                // A ball knocked loose during the loop is bounced only after all targets have
                // rolled.
                state.bouncingBall() != null -> GotoNode(BounceBall)
                else -> ExitProcedure()
            }
        }
    }

    object RollForTarget : ActionNode() {
        /**
         * The casting team supplies the D6 for every target, the opponents included.
         */
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<FireballContext>().team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<FireballContext>()
            // The index is in range because NextTarget only comes here while rolled <
            // targets.size.
            val target = context.targets[context.rolled]
            // Only a 4 or more knocks the target down and adds its RiskingInjuryContext. The
            // counter still goes up on a miss, and KnockDowns is visited either way. For example,
            // on a 3 the target stays up, rolled goes from 0 to 1, and KnockDowns comes next.
            return compositeCommandOf(
                if (d6.value >= 4) compositeCommandOf(knockDownCommands(target), AddContext(RiskingInjuryContext(target))) else null,
                UpdateContext(context.copy(rolled = context.rolled + 1)),
                GotoNode(KnockDowns),
            )
        }
    }

    /**
     * Once the knock-downs are resolved, control goes back to NextTarget, which closes the loop.
     */
    val KnockDowns: Node = ResolveKnockDownsNode { NextTarget }
    /**
     * After the bounce, the procedure exits.
     */
    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}
