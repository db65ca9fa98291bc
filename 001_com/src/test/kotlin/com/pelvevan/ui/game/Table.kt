/*
 * Builds a test fixture that loads two team files, and unless told otherwise one shared set-up
 * file, from the engine's data resources into a game, wraps that game in an engine controller, and
 * feeds each resulting delta to an animation queue and an action wheel. Every engine call goes
 * through step, which keeps the ball's earlier location for the animations, refreshes the wheel
 * and records which wheel controller is showing. The wheel's buttons answer through give, so a
 * pressed button re-enters the same path.
 */
package com.pelvevan.ui.game

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.bb2025.skills.SimpleSkill2025
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.commands.SetActiveTeam
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.ui.game.animations.AnimationQueue
import com.pelvevan.ui.game.state.actionwheel.WheelController
import com.pelvevan.ui.game.viewmodel.ActionWheelViewModel

/**
 * The shipped teams (in the standard set-up, unless not [setUp]) and the engine, with the wheel that answers it and the
 * animations of what it does, as the game view joins them.
 */
class Table(setUp: Boolean = true) {
    val rules = StandardBB2025Rules()
    /**
     * Both teams get the same set-up file; with setUp false that step is skipped and the game
     * stays as buildGame leaves it.
     */
    val game = AlmerexFiles.buildGame(rules, AlmerexFiles.readTeamFile(data("reavers.jrt")), Coach(CoachId("home"), "Home"),
        AlmerexFiles.readTeamFile(data("marauders.jrt")), Coach(CoachId("away"), "Away")).also {
        if (!setUp) return@also
        val setup = AlmerexFiles.readSetupFile(data("standard.jrs"))
        AlmerexFiles.applySetup(rules, it.homeTeam, setup)
        AlmerexFiles.applySetup(rules, it.awayTeam, setup)
    }
    val engine = GameEngineController(game, rules)
    val wheel = ActionWheelViewModel { give(it) }
    val animations = AnimationQueue()
    /**
     * Grows across every step and is never cleared, so it holds each controller that showed a
     * wheel during this table's life.
     */
    val asked = mutableSetOf<WheelController>()

    /**
     * first throws when no player on the team has that number.
     */
    fun home(no: Int): Player = game.homeTeam.players.first { it.number == PlayerNo(no) }
    fun away(no: Int): Player = game.awayTeam.players.first { it.number == PlayerNo(no) }
    /**
     * A member extension, so callers need a Table receiver (with(t) or a Table lambda); each type
     * adds a new SimpleSkill2025 bound to this player.
     */
    fun Player.learn(vararg types: SkillType) = types.forEach { skills.add(SimpleSkill2025(this, it)) }

    private fun step(run: () -> GameDelta) {
        // Read before run, so the queue gets the ball's location from before the delta.
        val ball = game.ball.location
        animations.onDelta(run(), ball, game)
        wheel.update(game)
        // A null wheel value records nothing.
        wheel.observe().value?.let { asked += it.controller }
    }

    /**
     * The home team is made active first, then the extra commands run in the order given.
     */
    fun start(procedure: Procedure, vararg setup: Command) = step { engine.start(procedure, SetActiveTeam(game.homeTeam), *setup) }

    fun give(vararg actions: GameAction) = actions.forEach { step { engine.handleAction(it) } }

    /** Clicks the wheel's button whose id ends with [suffix]. */
    fun press(suffix: String) {
        // Throws when no wheel is showing; single throws unless exactly one button in the two rows
        // ends with the suffix, so suffixes must be unique within one wheel.
        val state = wheel.observe().value!!.state
        (state.topItems + state.bottomItems).single { it.id.id.endsWith(suffix) }.action()
    }

    companion object {
        fun data(name: String) = Table::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText()
    }
}
