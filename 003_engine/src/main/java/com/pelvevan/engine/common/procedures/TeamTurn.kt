/*
 * Drives one team turn as a loop of nodes: SelectPlayer waits for a player, an inducement or
 * EndTurn; SelectAction picks the player's action and checks its limits; RunAction runs that
 * action's procedure and counts it; PlayInducement runs a played effect. Both child nodes return
 * to SelectPlayer unless a turnover, or for actions a touchdown, exits. The ActivatePlayerContext
 * carries the active player and action from SelectPlayer to RunAction, and the team's TurnData
 * holds this turn's counts, rebuilt on entry.
 */
package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.commands.ReversibleCommand
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.SetSkillUsed
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.InducementEffectSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerAvailability
import com.pelvevan.engine.commands.SetTurnData
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.touchdownCommands
import com.pelvevan.engine.common.context.UseInducementContext
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Availability
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.TurnData
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.inducements.Timing
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.skills.SpecialActionProvider
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * One turn of the active team: its coach activates players one at a time for an action of the
 * rules' TeamActions, within each action's limit per turn, plays start-of-turn effects (spells),
 * and ends the turn with EndTurn. A turnover ends it too. At its end the team's stunned players
 * turn prone (those stunned in this turn stay stunned until its next one), its standing players
 * get back the tackle zones they lost (e.g. hypnotised or chomped) and lose their status effects
 * that last to the end of a turn, and the skills used this turn may be used again.
 *
 * An action counts against its limit once the action procedure marks it as used.
 */
object TeamTurn : Procedure() {
    override val initialNode: Node = SelectPlayer

    override fun onEnterProcedure(state: Game, rules: Rules): Command {
        val team = state.activeTeamOrThrow()
        // Remaining special actions start at each one's maximum uses per turn; usedActions is not
        // passed to TurnData, so it takes its default.
        val special = rules.teamActions.specialActions.associate { (it.type as PlayerSpecialActionType) to it.maximumUsesPerTurn }
        return buildCompositeCommand {
            // A turnover left from an earlier turn is cleared, since RunAction and PlayInducement
            // exit as soon as state.turnOver is non-null.
            add(SetTurnOver(null))
            add(SetTurnData(team, TurnData(turnNo = team.turnData.turnNo + 1, availableSpecialActions = special)))
            // Every player of the team not AVAILABLE is made AVAILABLE, so SelectPlayer's checks
            // let each be activated once more.
            team.players.filter { it.availability != Availability.AVAILABLE }.forEach { add(SetPlayerAvailability(it, Availability.AVAILABLE)) }
        }
    }

    override fun onExitProcedure(state: Game, rules: Rules): Command = buildCompositeCommand {
        state.activeTeamOrThrow().players.forEach {
            if (it.state == PlayerPitchState.STUNNED) add(SetPlayerState(it, PlayerPitchState.PRONE, false))
            // A player stunned in the previous turn goes to PRONE, while one stunned during this
            // turn (STUNNED_OWN_TURN) only drops to STUNNED and turns prone at the end of the
            // team's next turn.
            if (it.state == PlayerPitchState.STUNNED_OWN_TURN) add(SetPlayerState(it, PlayerPitchState.STUNNED, false))
            // Standing players without tackle zones are set to STANDING again, with true as the
            // last argument unlike the stun changes above.
            if (it.isStanding && !it.hasTackleZones) add(SetPlayerState(it, PlayerPitchState.STANDING, true))
            it.statusEffects.filter { effect -> effect.expiresAt == Duration.END_OF_TURN }.forEach { effect ->
                add(ReversibleCommand({ _ -> it.statusEffects.remove(effect) }, { _ -> it.statusEffects.add(effect) }))
            }
        }
        // Used end-of-turn skills are freed for every player in the game, the opposing team's
        // included, not just the active team's.
        state.players.flatMap { it.skills }.filter { it.used && it.resetAt == Duration.END_OF_TURN }.forEach { add(SetSkillUsed(it, false)) }
    }

    object SelectPlayer : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val team = state.activeTeamOrThrow()
            // EndTurn exits with no check; onExitProcedure then does the end-of-turn cleanup.
            return when (action) {
                is EndTurn -> ExitProcedure()
                is PlayerSelected -> {
                    // The three checks below reject a player from the other team, one off the
                    // pitch, and one whose availability is anything but AVAILABLE.
                    val player = action.getPlayer(state)
                    if (player.team != team) throw InvalidGameStateException("${player.name} is not on the active team")
                    if (!player.location.isOnPitch(rules)) throw InvalidGameStateException("${player.name} is not on the pitch")
                    if (player.availability != Availability.AVAILABLE) throw InvalidGameStateException("${player.name} has already taken an action")
                    // The context opened here is closed by SelectAction on PlayerDeselected or by
                    // RunAction when the action ends.
                    compositeCommandOf(AddContext(ActivatePlayerContext(player)), GotoNode(SelectAction))
                }
                is InducementEffectSelected -> compositeCommandOf(
                    startInducementEffect(state, rules, action, team, Timing.START_OF_TURN),
                    GotoNode(PlayInducement),
                )
                else -> throw InvalidGameStateException("Expected a player, an inducement or EndTurn: $action")
            }
        }
    }

    object SelectAction : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // PlayerDeselected drops the context and returns to SelectPlayer without touching
            // availability, so the player stays selectable.
            val context = state.getContext<ActivatePlayerContext>()
            return when (action) {
                is PlayerDeselected -> compositeCommandOf(RemoveContextUsingType(ActivatePlayerContext::class), GotoNode(SelectPlayer))
                is PlayerActionSelected -> {
                    // The checks come first; only when they pass is the action stored and the
                    // player marked IS_ACTIVE, so a rejected choice changes nothing.
                    checkActionAvailable(state, rules, context, action)
                    compositeCommandOf(
                        UpdateContext(context.copy(actionType = action.action)),
                        SetPlayerAvailability(context.player, Availability.IS_ACTIVE),
                        GotoNode(RunAction),
                    )
                }
                else -> throw InvalidGameStateException("Expected an action or PlayerDeselected: $action")
            }
        }

        private fun checkActionAvailable(state: Game, rules: Rules, context: ActivatePlayerContext, action: PlayerActionSelected) {
            val turnData = context.player.team.turnData
            val playerAction = rules.teamActions.getAction(action.action)
            val standardType = when (val type = action.action) {
                is PlayerStandardActionType -> type
                is PlayerSpecialActionType -> {
                    // A special action needs a remaining count above zero; a type missing from the
                    // map counts as zero.
                    if ((turnData.availableSpecialActions[type] ?: 0) <= 0) {
                        throw InvalidGameStateException("No ${playerAction.name} actions left this turn")
                    }
                    // Availability comes from a skill providing this special action if the player
                    // has one; otherwise from the SkillType whose name equals the action type's
                    // name, if the player may still use it; with neither, the action is refused.
                    val provider = context.player.skills.filterIsInstance<SpecialActionProvider>().firstOrNull { it.specialAction == type }
                    val skill = SkillType.entries.firstOrNull { it.name == type.name }
                    val available = provider?.isActionAvailable(state, rules) ?: (skill != null && context.player.isSkillAvailable(skill))
                    if (!available) {
                        throw InvalidGameStateException("${context.player.name} cannot take a ${playerAction.name} action now")
                    }
                    // A special action also counts against the standard action it is linked to,
                    // which may be null.
                    playerAction.linkedStandardActionType
                }
            }
            // The standard limit check: e.g. with a maximum of 1 per turn and usedActions already
            // 1 for that type, 1 >= 1 throws.
            if (standardType != null) {
                val limit = rules.teamActions.getAction(standardType).maximumUsesPerTurn
                if ((turnData.usedActions[standardType] ?: 0) >= limit) {
                    throw InvalidGameStateException("No ${rules.teamActions.getAction(standardType).name} actions left this turn")
                }
            }
        }
    }

    object RunAction : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            // The child procedure is the dataAfter of the stored action type's rules entry; with
            // no type stored this throws.
            val type = state.getContext<ActivatePlayerContext>().actionType ?: throw InvalidGameStateException("No action selected")
            return rules.teamActions.getAction(type).dataAfter
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.getContext<ActivatePlayerContext>()
            val team = context.player.team
            return buildCompositeCommand {
                // Only an action its procedure marked as used is counted and leaves the player
                // HAS_ACTIVATED; otherwise the player becomes AVAILABLE again and can be selected
                // anew.
                if (context.markedActionAsUsed) {
                    add(SetTurnData(team, countAction(rules, team.turnData, context)))
                    add(SetPlayerAvailability(context.player, Availability.HAS_ACTIVATED))
                } else {
                    add(SetPlayerAvailability(context.player, Availability.AVAILABLE))
                }
                add(RemoveContextUsingType(ActivatePlayerContext::class))
                // Any touchdown commands are added, and a non-null result, like a turnover set
                // during the action, ends the turn instead of returning to SelectPlayer.
                val touchdown = touchdownCommands(state, rules)
                add(touchdown)
                add(if (touchdown != null || state.turnOver != null) ExitProcedure() else GotoNode(SelectPlayer))
            }
        }

        private fun countAction(rules: Rules, turnData: TurnData, context: ActivatePlayerContext): TurnData {
            // actionType is non-null here because RunAction only starts after SelectAction stored
            // it.
            val type = context.actionType!!
            val standard = when (type) {
                is PlayerStandardActionType -> type
                is PlayerSpecialActionType -> rules.teamActions.get(type).linkedStandardActionType
            }
            // The remaining special count drops by one, e.g. 1 to 0; a type missing from the map
            // is taken as 1 and so also ends at 0. Standard counts start at 0 and rise by one, and
            // a standard action leaves the special map unchanged.
            val special = (type as? PlayerSpecialActionType)?.let { turnData.availableSpecialActions + (it to (turnData.availableSpecialActions[it] ?: 1) - 1) }
            return turnData.copy(
                usedActions = standard?.let { turnData.usedActions + (it to (turnData.usedActions[it] ?: 0) + 1) } ?: turnData.usedActions,
                availableSpecialActions = special ?: turnData.availableSpecialActions,
            )
        }
    }

    object PlayInducement : ParentNode() {
        /**
         * Runs the procedure of the effect that startInducementEffect put into the
         * UseInducementContext from SelectPlayer.
         */
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = state.getContext<UseInducementContext>().effect.procedure

        /**
         * The context is removed after the effect; only a turnover ends the turn here, as no
         * touchdown is checked.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = compositeCommandOf(
            RemoveContextUsingType(UseInducementContext::class),
            if (state.turnOver != null) ExitProcedure() else GotoNode(SelectPlayer),
        )
    }
}
