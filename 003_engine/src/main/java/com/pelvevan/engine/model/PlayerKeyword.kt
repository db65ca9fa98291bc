/*
 * Two serializable keyword enums implement Keyword by giving each constant a display description:
 * PlayerKeyword tags a player, whose keyword list starts as a copy of its position's, and
 * SkillKeyword tags a skill.
 */
package com.pelvevan.engine.model

import kotlinx.serialization.Serializable

/**
 * Keywords of a player (race and role).
 */
@Serializable
enum class PlayerKeyword(override val description: String) : Keyword {
    BIG_GUY("Big Guy"),
    BLITZER("Blitzer"),
    BLOCKER("Blocker"),
    CATCHER("Catcher"),
    LINEMAN("Lineman"),
    RUNNER("Runner"),
    THROWER("Thrower"),
    SPECIAL("Special"),
    /**
     * Race keywords from here on; the constants above are roles.
     */
    DWARF("Dwarf"),
    ELF("Elf"),
    GOBLIN("Goblin"),
    HALFLING("Halfling"),
    HUMAN("Human"),
    OGRE("Ogre"),
    ORC("Orc"),
    SKAVEN("Skaven"),
    TROLL("Troll"),
    UNDEAD("Undead"),
}

/**
 * Keywords of a skill.
 */
@Serializable
enum class SkillKeyword(override val description: String) : Keyword {
    ACTIVE("Active"),
    PASSIVE("Passive"),
    ELITE("Elite"),
}
