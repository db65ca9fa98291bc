/*
 * Defines the player actions this rule set lets a team declare. It builds a fixed map of standard
 * actions and a set of special actions. Each entry gives a display name, a per-turn use limit, the
 * procedure started by the action and, for some, whether a target player must be chosen. The typed
 * properties such as move and pass are read from the map once, at construction, through get. Both
 * get overloads throw InvalidGameStateException when a type has no entry.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.bb2025.procedures.actions.blitz.BlitzAction
import com.pelvevan.engine.bb2025.procedures.actions.block.BlockAction
import com.pelvevan.engine.bb2025.procedures.actions.block.BreatheFireAction
import com.pelvevan.engine.bb2025.procedures.actions.block.ChainsawAction
import com.pelvevan.engine.bb2025.procedures.actions.block.ChompAction
import com.pelvevan.engine.bb2025.procedures.actions.block.MultipleBlockAction
import com.pelvevan.engine.bb2025.procedures.actions.foul.FoulAction
import com.pelvevan.engine.bb2025.procedures.actions.securetheball.SecureTheBallAction
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.ThrowTeamMateAction
import com.pelvevan.engine.bb2025.skills.HypnoticGazeAction
import com.pelvevan.engine.common.procedures.actions.block.ProjectileVomitAction
import com.pelvevan.engine.common.procedures.actions.block.StabAction
import com.pelvevan.engine.common.procedures.actions.handoff.HandOffAction
import com.pelvevan.engine.common.procedures.actions.move.MoveAction
import com.pelvevan.engine.common.procedures.actions.pass.PassAction
import com.pelvevan.engine.rules.common.actions.PlayerAction
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.actions.TeamActions
import com.pelvevan.engine.rules.common.procedures.actions.punt.PuntAction
import com.pelvevan.engine.utils.InvalidGameStateException

import kotlinx.serialization.Serializable

// Describes which actions a team can perform (the action configuration).
@Serializable
class TeamActions2025 : TeamActions() {

    /**
     * Keyed by standard action type, so each type has one entry. Move and Block use Int.MAX_VALUE
     * as their per-turn limit, which leaves them effectively uncapped; every other standard action
     * is limited to one use per turn. Any standard type missing from this map makes get throw.
     */
    private val actions = mapOf(
        PlayerStandardActionType.MOVE to PlayerAction(
            name = "Move",
            type = PlayerStandardActionType.MOVE,
            maximumUsesPerTurn = Int.MAX_VALUE,
            dataAfter = MoveAction,
        ),
        PlayerStandardActionType.PASS to PlayerAction(
            name = "Pass",
            type = PlayerStandardActionType.PASS,
            maximumUsesPerTurn = 1,
            dataAfter = PassAction,
        ),
        PlayerStandardActionType.HAND_OFF to PlayerAction(
            name = "Hand-off",
            type = PlayerStandardActionType.HAND_OFF,
            maximumUsesPerTurn = 1,
            dataAfter = HandOffAction,
        ),
        PlayerStandardActionType.THROW_TEAM_MATE to PlayerAction(
            name = "Throw Team-mate",
            type = PlayerStandardActionType.THROW_TEAM_MATE,
            maximumUsesPerTurn = 1,
            dataAfter = ThrowTeamMateAction,
        ),
        PlayerStandardActionType.BLOCK to PlayerAction(
            name = "Block",
            type = PlayerStandardActionType.BLOCK,
            maximumUsesPerTurn = Int.MAX_VALUE,
            requiresTargetPlayer = true,
            dataAfter = BlockAction
        ),
        PlayerStandardActionType.BLITZ to PlayerAction(
            name = "Blitz",
            type = PlayerStandardActionType.BLITZ,
            maximumUsesPerTurn = 1,
            requiresTargetPlayer = true,
            dataAfter = BlitzAction
        ),
        PlayerStandardActionType.FOUL to PlayerAction(
            name = "Foul",
            type = PlayerStandardActionType.FOUL,
            maximumUsesPerTurn = 1,
            dataAfter = FoulAction,
        ),
        PlayerStandardActionType.SECURE_THE_BALL to PlayerAction(
            name = "Secure the Ball",
            type = PlayerStandardActionType.SECURE_THE_BALL,
            maximumUsesPerTurn = 1,
            dataAfter = SecureTheBallAction,
        )
    )

    /**
     * Walks every PlayerSpecialActionType entry and keeps only the eight types matched below.
     * Because the when has an else branch, a new enum value still compiles; it is left out of the
     * set, and get for that type throws.
     */
    override val specialActions: Set<PlayerAction> = buildSet {
        PlayerSpecialActionType.entries.forEach {
            when (it) {
                // Chainsaw and the other targeted special actions below set requiresTargetPlayer
                // to true and have no per-turn cap.
                PlayerSpecialActionType.CHAINSAW -> PlayerAction(
                    name = "Chainsaw",
                    type = PlayerSpecialActionType.CHAINSAW,
                    maximumUsesPerTurn = Int.MAX_VALUE,
                    requiresTargetPlayer = true,
                    dataAfter = ChainsawAction
                )
                // No requiresTargetPlayer argument is passed here, so this entry takes whatever
                // default PlayerAction declares.
                PlayerSpecialActionType.HYPNOTIC_GAZE -> PlayerAction(
                    name = "Hypnotic Gaze",
                    type = PlayerSpecialActionType.HYPNOTIC_GAZE,
                    maximumUsesPerTurn = Int.MAX_VALUE,
                    dataAfter = HypnoticGazeAction
                )
                // This is the only special action that is linked to a standard type (BLOCK). It is
                // also the only one that sets requiresTargetPlayer to false explicitly.
                PlayerSpecialActionType.MULTIPLE_BLOCK -> PlayerAction(
                    name = "Multiple Block",
                    type = PlayerSpecialActionType.MULTIPLE_BLOCK,
                    linkedStandardActionType = PlayerStandardActionType.BLOCK,
                    maximumUsesPerTurn = Int.MAX_VALUE,
                    requiresTargetPlayer = false,
                    dataAfter = MultipleBlockAction
                )
                PlayerSpecialActionType.BREATHE_FIRE -> PlayerAction(
                    name = "Breathe Fire",
                    type = PlayerSpecialActionType.BREATHE_FIRE,
                    maximumUsesPerTurn = Int.MAX_VALUE,
                    requiresTargetPlayer = true,
                    dataAfter = BreatheFireAction
                )
                PlayerSpecialActionType.CHOMP -> PlayerAction(
                    name = "Chomp",
                    type = PlayerSpecialActionType.CHOMP,
                    maximumUsesPerTurn = Int.MAX_VALUE,
                    requiresTargetPlayer = true,
                    dataAfter = ChompAction
                )
                PlayerSpecialActionType.PROJECTILE_VOMIT -> PlayerAction(
                    name = "Projectile Vomit",
                    type = PlayerSpecialActionType.PROJECTILE_VOMIT,
                    maximumUsesPerTurn = Int.MAX_VALUE,
                    requiresTargetPlayer = true,
                    dataAfter = ProjectileVomitAction
                )
                PlayerSpecialActionType.STAB ->
                    PlayerAction(
                        name = "Stab",
                        type = PlayerSpecialActionType.STAB,
                        maximumUsesPerTurn = Int.MAX_VALUE,
                        requiresTargetPlayer = true,
                        dataAfter = StabAction
                    )
                // Punt is the only special action limited to one use per turn.
                PlayerSpecialActionType.PUNT -> PlayerAction(
                    name = "Punt",
                    type = PlayerSpecialActionType.PUNT,
                    maximumUsesPerTurn = 1,
                    dataAfter = PuntAction,
                )
                else -> null // Unsupported action. This will throw a proper error later.
            }.let {
                // Receives the result of the when above; null results from unsupported types are
                // dropped here instead of being added to the set.
                if (it != null) add(it)
            }
        }
    }

    /**
     * Kotlin runs these initializers in declaration order, after actions has been built. If they
     * were placed above the map, get would read a map that is not yet assigned. Each value is
     * fixed at construction; later lookups do not repeat the map access.
     */
    override val move: PlayerAction = get(PlayerStandardActionType.MOVE)
    override val pass: PlayerAction = get(PlayerStandardActionType.PASS)
    override val handOff: PlayerAction = get(PlayerStandardActionType.HAND_OFF)
    override val block: PlayerAction = get(PlayerStandardActionType.BLOCK)
    override val blitz: PlayerAction = get(PlayerStandardActionType.BLITZ)
    override val foul: PlayerAction = get(PlayerStandardActionType.FOUL)
    override val throwTeamMate: PlayerAction = get(PlayerStandardActionType.THROW_TEAM_MATE)
    override val secureTheBall: PlayerAction = get(PlayerStandardActionType.SECURE_THE_BALL)
    /**
     * Standard-type lookup, a plain map read. This overload is not an override; only the
     * special-type overload below overrides TeamActions. For example,
     * get(PlayerStandardActionType.PASS) returns the Pass entry with maximumUsesPerTurn 1.
     */
    fun get(type: PlayerStandardActionType): PlayerAction = actions[type] ?: throw InvalidGameStateException("Actions this type are not configured here: $type")
    /**
     * Scans the set linearly and returns the first entry whose type matches. For example,
     * get(PlayerSpecialActionType.PUNT) returns the Punt entry with a limit of 1. A type that fell
     * to the else branch above has no entry, so the call throws instead of returning null.
     */
    override fun get(type: PlayerSpecialActionType): PlayerAction =
        specialActions.firstOrNull { it.type == type } ?: throw InvalidGameStateException("Actions this type are not configured here: $type")
}
