/*
 * Resolves a push and the choices that follow it through a shared PushContext. CreatePushChainStep
 * walks through Eye Gouge, Stand Firm and Sidestep choices, each ending in pushTo. pushTo records
 * the destination square and jumps to MovePushee, which moves the pushee or sends it into the
 * crowd and records whether it actually moved. UseStripBallStep and FollowUpStep run afterwards.
 * They read that pushed flag, together with the followUp flag that Fend or Taunt may set, to
 * decide whether the carrier drops the ball and whether the pusher steps into the vacated square.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block.push

import com.pelvevan.engine.bb2025.modifiers.PlayerStatusEffectType2025
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockApplyResult
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.ReversibleCommand
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.PlayerStatusEffect
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Shorthand for reading the PushContext, which must exist while any of these steps run.
 */
private fun Game.push(): PushContext = getContext()

/** Sets where the pushee goes, then moves it there. */
private fun pushTo(state: Game, to: PitchCoordinate?): Command =
    compositeCommandOf(UpdateContext(state.push().copy(to = to)), GotoNode(CreatePushChainStep.MovePushee))

/**
 * Pushing the pushee of the [PushContext] back: the pusher may Eye Gouge it (it loses its tackle
 * zones); the pushee may Stand Firm (it stays) or Sidestep (it goes to a free square next to it
 * when the usual square is taken or off the pitch). Then it is moved, or pushed into the crowd.
 */
object CreatePushChainStep : Procedure() {
    override val initialNode: Node = CheckEyeGouge

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /** The usual square: away from the pusher, `null` into the crowd, its own when all are taken. */
    fun pushSquare(state: Game, rules: Rules): PitchCoordinate? =
        state.push().let { SingleStandardBlockApplyResult.pushSquare(state, rules, it.firstPusher, it.pushee()) }

    object CheckEyeGouge : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            GotoNode(if (state.push().firstPusher.isSkillAvailable(SkillType.EYE_GOUGE)) ChooseToUseEyeGouge else CheckStandFirm)
    }

    object ChooseToUseEyeGouge : SkillDecision(SkillType.EYE_GOUGE) {
        override fun player(state: Game): Player = state.push().firstPusher
        override fun use(state: Game, rules: Rules): Command {
            val pushee = state.push().pushee()
            val effect = PlayerStatusEffect(PlayerStatusEffectType2025.EYE_GOUGE, Duration.END_OF_TURN)
            return compositeCommandOf(
                SetPlayerState(pushee, pushee.state, false),
                ReversibleCommand({ pushee.statusEffects.add(effect) }, { pushee.statusEffects.remove(effect) }),
                GotoNode(CheckStandFirm),
            )
        }
        override fun decline(state: Game, rules: Rules): Command = GotoNode(CheckStandFirm)
    }

    object CheckStandFirm : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            GotoNode(if (state.push().pushee().isSkillAvailable(SkillType.STAND_FIRM)) DecideToUseStandFirm else CheckSidestep)
    }

    object DecideToUseStandFirm : SkillDecision(SkillType.STAND_FIRM) {
        override fun player(state: Game): Player = state.push().pushee()
        /**
         * Stand Firm targets the pushee's current square, so MovePushee leaves it in place and
         * records pushed as false.
         */
        override fun use(state: Game, rules: Rules): Command = pushTo(state, state.push().from)
        override fun decline(state: Game, rules: Rules): Command = GotoNode(CheckSidestep)
    }

    object CheckSidestep : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (state.push().pushee().isSkillAvailable(SkillType.SIDESTEP)) GotoNode(DecideToUseSidestep) else pushTo(state, pushSquare(state, rules))
    }

    object DecideToUseSidestep : SkillDecision(SkillType.SIDESTEP) {
        override fun player(state: Game): Player = state.push().pushee()
        override fun use(state: Game, rules: Rules): Command {
            val usual = pushSquare(state, rules)
            val from = state.push().from
            val free = from.getSurroundingCoordinates(rules).firstOrNull { state.getPlayerAt(it) == null }
            // Keeps the usual square when it is a real square other than from; otherwise takes the
            // first empty square around from, falling back to usual. Example: if usual is null
            // (the crowd) and one neighbour is empty, the pushee goes there; with no empty
            // neighbour it stays null and goes into the crowd.
            return pushTo(state, if (usual != null && usual != from) usual else free ?: usual)
        }
        override fun decline(state: Game, rules: Rules): Command = pushTo(state, pushSquare(state, rules))
    }

    object MovePushee : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.push()
            val pushee = ctx.pushee()
            return buildCompositeCommand {
                val to = ctx.to
                if (to == null) {
                    add(SimpleReport("${pushee.name} is pushed into the crowd"))
                    pushee.ball?.let { add(SetBallState.outOfBounds(it)); add(SetBallLocation(it, null)) }
                    add(SetPlayerState(pushee, PlayerDogoutState.RESERVE, true))
                    add(SetPlayerLocation(pushee, Dogout))
                } else if (to != ctx.from) {
                    add(SetPlayerLocation(pushee, to))
                }
                // pushed is true for the crowd as well as for a real move, since null differs from
                // from.
                add(UpdateContext(ctx.copy(pushed = to != ctx.from)))
                add(ExitProcedure())
            }
        }
    }
}

/**
 * After a push that leaves the ball carrier standing: the pusher may use Strip Ball to make it
 * drop the ball, which the carrier may keep with Sure Hands.
 */
object UseStripBallStep : Procedure() {
    override val initialNode: Node = CheckStripBall

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Only sets the carrier's ball to bouncing; the bounce itself is not resolved in this
     * procedure. The assertion relies on the hasBall check in CheckStripBall.
     */
    private fun dropBall(state: Game): Command = compositeCommandOf(SetBallState.bouncing(state.push().firstPushee.ball!!), ExitProcedure())

    object CheckStripBall : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.push()
            // The push must have moved the carrier without a knock-down, and the carrier must
            // still be on the pitch holding the ball; a push into the crowd fails the location
            // test.
            val usable = ctx.pushed && !ctx.knockDown && ctx.firstPushee.hasBall() && ctx.firstPushee.location is PitchCoordinate &&
                ctx.firstPusher.isSkillAvailable(SkillType.STRIP_BALL)
            return if (usable) GotoNode(ChooseToUseStripBall) else ExitProcedure()
        }
    }

    object ChooseToUseStripBall : SkillDecision(SkillType.STRIP_BALL) {
        override fun player(state: Game): Player = state.push().firstPusher
        override fun use(state: Game, rules: Rules): Command =
            if (state.push().firstPushee.getSkill(SkillType.SURE_HANDS) != null) GotoNode(ChooseToUseSureHands) else dropBall(state)
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }

    object ChooseToUseSureHands : SkillDecision(SkillType.SURE_HANDS) {
        override fun player(state: Game): Player = state.push().firstPushee
        override fun use(state: Game, rules: Rules): Command = ExitProcedure()
        override fun decline(state: Game, rules: Rules): Command = dropBall(state)
    }
}

/**
 * After the push: the pushee may use Fend to keep the pusher from following up, or Taunt to make
 * it follow up into the square the pushee left. Without either the pusher stays where it is.
 */
object FollowUpStep : Procedure() {
    override val initialNode: Node = CheckFend

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object CheckFend : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.push()
            return when {
                // When nothing was pushed or the pushee left the pitch, Fend and Taunt are skipped
                // and FollowUp decides from the followUp value already in the context.
                !ctx.pushed || ctx.firstPushee.location !is PitchCoordinate -> GotoNode(FollowUp)
                ctx.firstPushee.isSkillAvailable(SkillType.FEND) -> GotoNode(ChooseToUseFend)
                else -> GotoNode(CheckTaunt)
            }
        }
    }

    object ChooseToUseFend : SkillDecision(SkillType.FEND) {
        override fun player(state: Game): Player = state.push().firstPushee
        /**
         * Fend forces followUp to false, and FollowUp then never moves the pusher.
         */
        override fun use(state: Game, rules: Rules): Command = compositeCommandOf(UpdateContext(state.push().copy(followUp = false)), GotoNode(FollowUp))
        override fun decline(state: Game, rules: Rules): Command = GotoNode(CheckTaunt)
    }

    object CheckTaunt : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            GotoNode(if (state.push().firstPushee.isSkillAvailable(SkillType.TAUNT)) ChooseToUseTaunt else FollowUp)
    }

    object ChooseToUseTaunt : SkillDecision(SkillType.TAUNT) {
        override fun player(state: Game): Player = state.push().firstPushee
        /**
         * Taunt forces followUp to true, so the pusher follows if the other conditions hold.
         */
        override fun use(state: Game, rules: Rules): Command = compositeCommandOf(UpdateContext(state.push().copy(followUp = true)), GotoNode(FollowUp))
        override fun decline(state: Game, rules: Rules): Command = GotoNode(FollowUp)
    }

    object FollowUp : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.push()
            // All four must hold: followUp is set, the pushee actually moved, the pusher is
            // standing and from is still empty. Example: after Taunt, a pushee moves from (5,5) to
            // (6,5); a standing pusher then steps into (5,5) if it is empty.
            val follows = ctx.followUp && ctx.pushed && ctx.firstPusher.isStanding && state.getPlayerAt(ctx.from) == null
            return compositeCommandOf(if (follows) SetPlayerLocation(ctx.firstPusher, ctx.from) else null, ExitProcedure())
        }
    }
}
