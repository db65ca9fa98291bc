/*
 * Undoable commands that change a player or team. Each one saves the old value in execute and puts
 * it back in undo, so a command has to be executed before it is undone. Commands that change the
 * strength modifier list also restore the list's order.
 */
package com.pelvevan.engine.commands

import com.pelvevan.engine.model.Availability
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnData
import com.pelvevan.engine.model.locations.Location
import com.pelvevan.engine.model.modifiers.StatModifier
import com.pelvevan.engine.rules.common.skills.Skill

/**
 * Moves a player; a ball the player carries moves along.
 */
class SetPlayerLocation(val player: Player, val location: Location) : Command {
    /**
     * This is lateinit, so calling undo before execute throws instead of restoring anything.
     */
    private lateinit var old: Location
    private var oldBallLocation: Location? = null
    override fun execute(state: Game) {
        old = player.location
        player.location = location
        // Only a ball the player carries is moved. The ball's own earlier location is saved so
        // undo can put it back separately from the player.
        player.ball?.let { oldBallLocation = it.location; it.location = location }
    }
    override fun undo(state: Game) {
        player.location = old
        player.ball?.let { it.location = oldBallLocation }
    }
}

/**
 * Sets a player's state and whether the player has tackle zones in it.
 */
class SetPlayerState(val player: Player, val playerState: PlayerState, val hasTackleZones: Boolean) : Command {
    private lateinit var oldState: PlayerState
    /**
     * The value true is only a starting value; execute always overwrites it before undo reads it.
     */
    private var oldTackleZones = true
    override fun execute(state: Game) {
        oldState = player.state
        oldTackleZones = player.hasTackleZones
        player.state = playerState
        player.hasTackleZones = hasTackleZones
    }
    override fun undo(state: Game) {
        player.state = oldState
        player.hasTackleZones = oldTackleZones
    }
}

class SetPlayerAvailability(val player: Player, val availability: Availability) : Command {
    private lateinit var old: Availability
    override fun execute(state: Game) { old = player.availability; player.availability = availability }
    override fun undo(state: Game) { player.availability = old }
}

class AddPlayerStatModifier(val player: Player, val modifier: StatModifier) : Command {
    override fun execute(state: Game) { player.strengthModifiers.add(modifier) }
    /**
     * Undo removes the last equal entry, which is the one execute appended. For example, with [A,
     * B], adding A gives [A, B, A], and undo removes index 2.
     */
    override fun undo(state: Game) { player.strengthModifiers.removeAt(player.strengthModifiers.lastIndexOf(modifier)) }
}

class RemovePlayerStatModifier(val player: Player, val modifier: StatModifier) : Command {
    private var index = -1
    override fun execute(state: Game) {
        // The index of the first equal entry is recorded. If no entry matches, the index is -1 and
        // both execute and undo do nothing.
        index = player.strengthModifiers.indexOf(modifier)
        if (index >= 0) player.strengthModifiers.removeAt(index)
    }
    /**
     * Reinserting at the saved index restores the list's earlier order.
     */
    override fun undo(state: Game) { if (index >= 0) player.strengthModifiers.add(index, modifier) }
}

class SetSkillUsed(val skill: Skill<*>, val used: Boolean) : Command {
    private var old = false
    override fun execute(state: Game) { old = skill.used; skill.used = used }
    override fun undo(state: Game) { skill.used = old }
}

class SetTurnData(val team: Team, val turnData: TurnData) : Command {
    private lateinit var old: TurnData
    override fun execute(state: Game) { old = team.turnData; team.turnData = turnData }
    override fun undo(state: Game) { team.turnData = old }
}

class SetTeamRerolls(val team: Team, val rerolls: Int) : Command {
    private var old = 0
    override fun execute(state: Game) { old = team.rerolls; team.rerolls = rerolls }
    override fun undo(state: Game) { team.rerolls = old }
}

/**
 * Runs an action on the game that has its own way back, e.g. marking an inducement as used.
 */
class ReversibleCommand(private val doIt: (Game) -> Unit, private val undoIt: (Game) -> Unit) : Command {
    /**
     * The command keeps no state, so the pair of lambdas alone decides whether undo truly reverses
     * execute.
     */
    override fun execute(state: Game) = doIt(state)
    override fun undo(state: Game) = undoIt(state)
}
