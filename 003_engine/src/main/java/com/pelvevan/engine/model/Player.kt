package com.pelvevan.engine.model

import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.Location
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.PlayerStatusEffect
import com.pelvevan.engine.model.modifiers.StatModifier
import com.pelvevan.engine.rules.common.roster.PlayerSpecialRule
import com.pelvevan.engine.rules.common.roster.Position
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * A player of a team, with the characteristics of its position.
 */
class Player(
    val team: Team,
    val id: PlayerId,
    val name: String,
    val number: PlayerNo,
    val position: Position,
) {
    var location: Location = Dogout
    var state: PlayerState = PlayerDogoutState.RESERVE
    var hasTackleZones: Boolean = true
    var availability: Availability = Availability.AVAILABLE
    var ball: Ball? = null
    val keywords: MutableList<PlayerKeyword> = position.keywords.toMutableList()
    val skills: MutableList<Skill<*>> = mutableListOf()
    val strengthModifiers: MutableList<StatModifier> = mutableListOf()
    val statusEffects: MutableList<PlayerStatusEffect> = mutableListOf()

    /** Star player points earned in earlier games; the team files hold none, so a player starts with none. */
    var starPlayerPoints: Int = 0
    var level: PlayerLevel = PlayerLevel.ROOKIE

    /** `true` for a player who must sit out his team's next game. */
    var missNextGame: Boolean = false

    /** The skills the player gained beside those of his position. */
    val extraSkills: List<Skill<*>> get() = skills.filter { it.skillId !in position.skills }

    /** The modifiers to the player's characteristics that are in force. */
    val statModifiers: List<StatModifier> get() = strengthModifiers

    /** The special rules this player plays under, e.g. as its team's captain. */
    val specialRules: List<PlayerSpecialRule>
        get() = if (team.teamCaptain == id) listOf(PlayerSpecialRule.TEAM_CAPTAIN) else emptyList()

    /** The characteristics before modifiers: those of the position until they are edited. */
    var baseMove: Int = position.move
    var baseStrength: Int = position.strength
    var baseAgility: Int = position.agility
    var basePassing: Int? = position.passing
    var baseArmorValue: Int = position.armour

    val move: Int get() = baseMove
    val strength: Int get() = baseStrength + strengthModifiers.sumOf { it.modifier }
    val agility: Int get() = baseAgility
    val passing: Int? get() = basePassing
    val armour: Int get() = baseArmorValue

    /** The square the player stands on; throws when the player is not on the pitch. */
    val coordinates: PitchCoordinate
        get() = location as? PitchCoordinate ?: throw InvalidGameStateException("$name is not on the pitch: $location")

    val isStanding: Boolean get() = state == PlayerPitchState.STANDING

    fun hasBall(): Boolean = ball != null

    fun getSkill(type: SkillType): Skill<*>? = skills.firstOrNull { it.type == type }

    override fun toString(): String = "Player(${id.value}, $name)"
}

/**
 * `true` if the player has a skill of this type that is not used up and may be used in the
 * player's current state.
 */
fun Player.isSkillAvailable(type: SkillType): Boolean {
    val skill = getSkill(type) ?: return false
    if (skill.used) return false
    if (state != PlayerPitchState.STANDING && location is PitchCoordinate && !skill.workWhenProne) return false
    if (!hasTackleZones && !skill.workWithoutTackleZones) return false
    return true
}

/** `true` if the player stands with its tackle zones next to [square]. */
fun Player.marks(square: PitchCoordinate): Boolean =
    isStanding && hasTackleZones && (location as? PitchCoordinate)?.isAdjacent(square) == true

fun Player.isOnHomeTeam(): Boolean = team.isHomeTeam
