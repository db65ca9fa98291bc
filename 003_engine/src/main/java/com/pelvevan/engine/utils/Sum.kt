package com.pelvevan.engine.utils

import com.pelvevan.engine.model.modifiers.DiceModifier

/**
 * Sum of the values of the given dice modifiers.
 */
fun List<DiceModifier>.sum(): Int = sumOf { it.modifier }
