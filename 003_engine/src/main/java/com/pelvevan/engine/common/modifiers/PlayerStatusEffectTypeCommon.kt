package com.pelvevan.engine.common.modifiers

import com.pelvevan.engine.model.modifiers.PlayerStatusEffectType

/**
 * Status effects that every rule set knows.
 */
enum class PlayerStatusEffectTypeCommon(override val label: String) : PlayerStatusEffectType {
    ROOTED("Rooted"),
}
