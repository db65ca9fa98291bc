/*
 * Inducement rule result comparing the gold used against the maximum limit.
 */
package com.pelvevan.engine.rules.common

data class TooMuchGoldUsed(
    val usedGold: Int,
    val maxLimit: Int,
) : InducementRule
