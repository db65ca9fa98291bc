/*
 * Undoable commands that set single values on the game state or on a team. Execute saves the
 * current value and assigns the new one, and undo writes the saved value back. Each command
 * therefore reverses only its own change and expects to be undone once, after it has been
 * executed.
 */
package com.pelvevan.engine.common.commands

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Ball
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.rules.common.tables.Weather

/**
 * Sets the ball that procedures such as Bounce act on.
 */
class SetCurrentBall(val ball: Ball?) : Command {
    /**
     * The null here is a starting value; execute overwrites it with the current ball, which may
     * itself be null.
     */
    private var old: Ball? = null
    override fun execute(state: Game) { old = state.currentBall; state.currentBall = ball }
    override fun undo(state: Game) { state.currentBall = old }
}

/**
 * Marks (or clears with `null`) the end of the active team's turn.
 */
class SetTurnOver(val turnOver: TurnOver?) : Command {
    private var old: TurnOver? = null
    /**
     * A null turnOver means the turn has not ended, so undo may set it back to null.
     */
    override fun execute(state: Game) { old = state.turnOver; state.turnOver = turnOver }
    override fun undo(state: Game) { state.turnOver = old }
}

class SetActiveTeam(val team: Team?) : Command {
    private var old: Team? = null
    override fun execute(state: Game) { old = state.activeTeam; state.activeTeam = team }
    override fun undo(state: Game) { state.activeTeam = old }
}

class SetHalf(val half: Int) : Command {
    private var old = 0
    override fun execute(state: Game) { old = state.half; state.half = half }
    override fun undo(state: Game) { state.half = old }
}

class SetWeather(val weather: Weather) : Command {
    /**
     * This is lateinit, so undo before execute throws.
     */
    private lateinit var old: Weather
    override fun execute(state: Game) { old = state.weather; state.weather = weather }
    override fun undo(state: Game) { state.weather = old }
}

class SetScore(val team: Team, val score: Int) : Command {
    private var old = 0
    /**
     * The score is set, not increased. Callers compute the new value up front, as
     * touchdownCommands does with score + 1. With a score of 2, the command sets 3 and undo
     * restores 2.
     */
    override fun execute(state: Game) { old = team.score; team.score = score }
    override fun undo(state: Game) { team.score = old }
}

class SetFanFactor(val team: Team, val fanFactor: Int) : Command {
    private var old = 0
    override fun execute(state: Game) { old = team.fanFactor; team.fanFactor = fanFactor }
    override fun undo(state: Game) { team.fanFactor = old }
}
