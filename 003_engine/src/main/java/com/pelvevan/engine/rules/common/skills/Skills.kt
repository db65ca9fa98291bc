package com.pelvevan.engine.rules.common.skills

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.SkillKeyword
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType

/**
 * How long an effect lasts.
 */
enum class Duration {
    IMMEDIATE,
    END_OF_ACTION,
    END_OF_TURN,
    END_OF_DRIVE,
    END_OF_HALF,
    END_OF_GAME,
    PERMANENT,
}

enum class SkillCategory {
    GENERAL,
    AGILITY,
    STRENGTH,
    PASSING,
    MUTATION,
    DEVIOUS,
    TRAIT,
}

/**
 * The skills and traits the rules know.
 *
 * @property rerolls the roll type this skill lets a player reroll, if any.
 */
enum class SkillType(
    val description: String,
    val category: SkillCategory,
    val rerolls: DiceRollType? = null,
) {
    ALWAYS_HUNGRY("Always Hungry", SkillCategory.TRAIT),
    BLOCK("Block", SkillCategory.GENERAL),
    BREATHE_FIRE("Breathe Fire", SkillCategory.TRAIT),
    BULLSEYE("Bullseye", SkillCategory.TRAIT),
    CATCH("Catch", SkillCategory.AGILITY, DiceRollType.CATCH),
    CHAINSAW("Chainsaw", SkillCategory.TRAIT),
    CHOMP("Chomp", SkillCategory.TRAIT),
    CLAWS("Claws", SkillCategory.MUTATION),
    DAUNTLESS("Dauntless", SkillCategory.GENERAL),
    DIRTY_PLAYER("Dirty Player", SkillCategory.DEVIOUS),
    DIVING_CATCH("Diving Catch", SkillCategory.AGILITY),
    DODGE("Dodge", SkillCategory.AGILITY, DiceRollType.DODGE),
    EYE_GOUGE("Eye Gouge", SkillCategory.DEVIOUS),
    FEND("Fend", SkillCategory.GENERAL),
    FOUL_APPEARANCE("Foul Appearance", SkillCategory.MUTATION),
    FUMBLEROOSKI("Fumblerooski", SkillCategory.DEVIOUS),
    GUARD("Guard", SkillCategory.STRENGTH),
    HIT_AND_RUN("Hit and Run", SkillCategory.AGILITY),
    HYPNOTIC_GAZE("Hypnotic Gaze", SkillCategory.TRAIT),
    LEAP("Leap", SkillCategory.AGILITY),
    LONER("Loner", SkillCategory.TRAIT),
    MIGHTY_BLOW("Mighty Blow", SkillCategory.STRENGTH),
    MULTIPLE_BLOCK("Multiple Block", SkillCategory.STRENGTH),
    PASS("Pass", SkillCategory.PASSING, DiceRollType.PASS),
    PILE_DRIVER("Pile Driver", SkillCategory.STRENGTH),
    PRO("Pro", SkillCategory.GENERAL),
    PROJECTILE_VOMIT("Projectile Vomit", SkillCategory.TRAIT),
    POGO_STICK("Pogo Stick", SkillCategory.TRAIT),
    PUNT("Punt", SkillCategory.PASSING),
    REGENERATION("Regeneration", SkillCategory.TRAIT),
    RIGHT_STUFF("Right Stuff", SkillCategory.TRAIT),
    SAFE_PAIR_OF_HANDS("Safe Pair of Hands", SkillCategory.AGILITY),
    SAFE_PASS("Safe Pass", SkillCategory.PASSING),
    SIDESTEP("Sidestep", SkillCategory.AGILITY),
    SNEAKY_GIT("Sneaky Git", SkillCategory.DEVIOUS),
    SPRINT("Sprint", SkillCategory.AGILITY),
    STAB("Stab", SkillCategory.TRAIT),
    STAND_FIRM("Stand Firm", SkillCategory.STRENGTH),
    STEADY_FOOTING("Steady Footing", SkillCategory.GENERAL),
    STRIP_BALL("Strip Ball", SkillCategory.GENERAL),
    STRONG_ARM("Strong Arm", SkillCategory.STRENGTH),
    STUNTY("Stunty", SkillCategory.TRAIT),
    SURE_FEET("Sure Feet", SkillCategory.AGILITY, DiceRollType.GO_FOR_IT),
    SURE_HANDS("Sure Hands", SkillCategory.GENERAL, DiceRollType.PICKUP),
    SWOOP("Swoop", SkillCategory.TRAIT),
    TACKLE("Tackle", SkillCategory.GENERAL),
    TAUNT("Taunt", SkillCategory.DEVIOUS),
    THICK_SKULL("Thick Skull", SkillCategory.STRENGTH),
    THROW_TEAM_MATE("Throw Team-mate", SkillCategory.TRAIT),
    TWO_HEADS("Two Heads", SkillCategory.MUTATION),
    VERY_LONG_LEGS("Very Long Legs", SkillCategory.MUTATION),
    WRESTLE("Wrestle", SkillCategory.GENERAL),
    ;

    fun id(): SkillId = SkillId(name.lowercase())

    /** The id of this skill with a target number, e.g. Loner (4+). */
    fun idTarget(target: Int): SkillId = SkillId("${id().value}($target+)")

    companion object {
        fun fromId(id: SkillId): SkillType = SkillId(id.value.substringBefore('(')).let { base ->
            entries.firstOrNull { it.id() == base } ?: throw IllegalArgumentException("Unknown skill: ${id.value}")
        }
    }
}

/**
 * A skill held by a player; [value] is its parameter (e.g. the target of Loner), if it has one.
 */
interface Skill<out V> {
    val type: SkillType
    val skillId: SkillId
    val name: String
    val category: SkillCategory
    val value: V
    val compulsory: Boolean
    val resetAt: Duration
    var used: Boolean
    val workWithoutTackleZones: Boolean
    val workWhenProne: Boolean
    val keywords: List<SkillKeyword>
}

/**
 * A skill that gives its player a special action.
 */
interface SpecialActionProvider {
    val specialAction: PlayerSpecialActionType
    var isSpecialActionUsed: Boolean

    fun isActionAvailable(state: Game, rules: Rules): Boolean
}

/**
 * Something a roll can be rerolled with: a team reroll or a skill.
 */
interface RerollSource {
    val rerollSourceId: RerollSourceId
    val rerollDescription: String

    /** `true` if it can be used now for a roll of this type by this player. */
    fun canReroll(state: Game, player: Player, rollType: DiceRollType): Boolean

    /** The command that spends it. */
    fun useRerollCommand(state: Game): Command
}

/**
 * Creates the skill objects for the skill ids of a rule set.
 */
interface SkillSettings {
    fun createSkill(player: Player, skill: SkillId): Skill<*>
}
