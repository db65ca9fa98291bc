package com.pelvevan.engine.rules.common

/**
 * Marker interface for rules checking for valid team setups.
 */
sealed interface SetupRule
