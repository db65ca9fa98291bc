package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * The active coach ends the team turn.
 */
@Serializable
data object EndTurn : GameAction

/**
 * The coach accepts an optional choice offered (e.g. to use a skill).
 */
@Serializable
data object Confirm : GameAction

/**
 * The coach declines an optional choice offered.
 */
@Serializable
data object Cancel : GameAction
