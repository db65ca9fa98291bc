/*
 * Two undoable commands that edit the game's list of chance observations: one appends, the other
 * replaces by index.
 */
package com.pelvevan.engine.statistics.probability.observation

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Game

/**
 * Appends a chance observation to the game.
 */
class RecordChanceObservation(val observation: ChanceObservation) : Command {
    override fun execute(state: Game) { state.chanceObservations.add(observation) }
    /**
     * This assumes undo runs in the reverse order of execute, so the last entry is the one this
     * command added.
     */
    override fun undo(state: Game) { state.chanceObservations.removeLast() }
}

/**
 * Replaces the chance observation with the same index.
 */
class UpdateChanceObservation(val observation: ChanceObservation) : Command {
    lateinit var old: ChanceObservation
        private set
    /**
     * The observation's index is used as its list position, and set returns the entry it replaces,
     * which undo puts back.
     */
    override fun execute(state: Game) { old = state.chanceObservations.set(observation.index, observation) }
    override fun undo(state: Game) { state.chanceObservations[observation.index] = old }
}
