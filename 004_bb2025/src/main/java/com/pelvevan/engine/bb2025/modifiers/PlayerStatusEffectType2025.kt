/*
 * Names the status effects a BB2025 player can carry, each with a label for display.
 */
package com.pelvevan.engine.bb2025.modifiers

import com.pelvevan.engine.model.modifiers.PlayerStatusEffectType

/**
 * Status effects of the BB2025 rules.
 */
enum class PlayerStatusEffectType2025(override val label: String) : PlayerStatusEffectType {
    DISTRACTED("Distracted"),
    CHOMPED("Chomped"),
    EYE_GOUGE("Eye Gouge"),
    DODGY_SNACK("Dodgy Snack"),
}
