package com.pelvevan.engine.rules.common.actions

import com.pelvevan.engine.fsm.Procedure
import kotlinx.serialization.Serializable

/**
 * A kind of action a player can take.
 */
@Serializable
sealed interface ActionType

@Serializable
enum class PlayerStandardActionType : ActionType {
    MOVE,
    PASS,
    HAND_OFF,
    THROW_TEAM_MATE,
    BLOCK,
    BLITZ,
    FOUL,
    SECURE_THE_BALL,
}

@Serializable
enum class PlayerSpecialActionType : ActionType {
    BREATHE_FIRE,
    CHAINSAW,
    CHOMP,
    HYPNOTIC_GAZE,
    KICK_TEAM_MATE,
    MULTIPLE_BLOCK,
    PROJECTILE_VOMIT,
    PUNT,
    STAB,
}

/**
 * The kind of pass a player makes.
 */
@Serializable
enum class PassType {
    STANDARD,
    HAIL_MARY_PASS,
    BOMB,
}

/**
 * An action a player can be activated for.
 *
 * @property maximumUsesPerTurn how many players of a team may take it in one team turn.
 * @property requiresTargetPlayer `true` if a target player is chosen with the action.
 * @property linkedStandardActionType the standard action this one counts as, if any.
 * @property dataAfter the procedure that runs the action.
 */
@Serializable
data class PlayerAction(
    val name: String,
    val type: ActionType,
    val maximumUsesPerTurn: Int,
    val requiresTargetPlayer: Boolean = false,
    val linkedStandardActionType: PlayerStandardActionType? = null,
    val dataAfter: Procedure,
)

/**
 * The actions a team's players can take, with their limits per turn.
 */
@Serializable
abstract class TeamActions {
    abstract val specialActions: Set<PlayerAction>
    abstract val move: PlayerAction
    abstract val pass: PlayerAction
    abstract val handOff: PlayerAction
    abstract val block: PlayerAction
    abstract val blitz: PlayerAction
    abstract val foul: PlayerAction
    abstract val throwTeamMate: PlayerAction
    abstract val secureTheBall: PlayerAction

    abstract fun get(type: PlayerSpecialActionType): PlayerAction

    /**
     * The action of any type.
     */
    fun getAction(type: ActionType): PlayerAction = when (type) {
        is PlayerSpecialActionType -> get(type)
        PlayerStandardActionType.MOVE -> move
        PlayerStandardActionType.PASS -> pass
        PlayerStandardActionType.HAND_OFF -> handOff
        PlayerStandardActionType.THROW_TEAM_MATE -> throwTeamMate
        PlayerStandardActionType.BLOCK -> block
        PlayerStandardActionType.BLITZ -> blitz
        PlayerStandardActionType.FOUL -> foul
        PlayerStandardActionType.SECURE_THE_BALL -> secureTheBall
    }
}
