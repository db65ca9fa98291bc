/*
 * Setup rule result holding two player counts: those available and those on pitch.
 */
package com.pelvevan.engine.rules.common

data class WrongAmountOfPlayersOnPitch(val availablePlayers: Int, val playersOnPitch: Int) : SetupRule
