/*
 * Serializable enum naming what a dice roll is for; Rules.getAvailableRerollSources takes one to
 * decide which reroll sources a player may use on that roll.
 */
package com.pelvevan.engine.rules

import kotlinx.serialization.Serializable

/**
 * What a roll of dice is for.
 */
@Serializable
enum class DiceRollType {
    ALWAYS_HUNGRY,
    ALWAYS_HUNGRY_SQUIRM_FREE,
    ARMOUR,
    BLOCK,
    BOUNCE,
    BREATHE_FIRE,
    CASUALTY,
    CATCH,
    CHAINSAW,
    CHOMP,
    DAUNTLESS,
    DODGE,
    FOUL_APPEARANCE,
    GO_FOR_IT,
    INJURY,
    JUMP,
    LANDING,
    PASS,
    PICKUP,
    PRO,
    PUNT_DIRECTION,
    PUNT_DISTANCE,
    REGENERATION,
    TEAM_CAPTAIN,
    THROW_TEAM_MATE,
    WIZARD,
    ZAP,
}
