package com.pelvevan.engine.commands

import com.pelvevan.engine.model.Game

/**
 * A change to the game state that can be taken back: [undo] restores what [execute] changed. A
 * command is executed once and undone at most once after that.
 */
interface Command {
    fun execute(state: Game)
    fun undo(state: Game)
}

/**
 * Commands executed in order and undone in reverse order. If one fails, those before it are
 * undone, so a failed composite leaves the state as it was.
 */
class CompositeCommand(val commands: List<Command>) : Command {
    override fun execute(state: Game) {
        var done = 0
        try {
            commands.forEach { it.execute(state); done++ }
        } catch (e: Exception) {
            commands.take(done).asReversed().forEach { it.undo(state) }
            throw e
        }
    }

    override fun undo(state: Game) = commands.asReversed().forEach { it.undo(state) }
    override fun toString(): String = "CompositeCommand$commands"
}

fun compositeCommandOf(vararg commands: Command?): Command = CompositeCommand(commands.filterNotNull())

class CompositeCommandBuilder {
    private val commands = mutableListOf<Command>()
    fun add(command: Command?) { if (command != null) commands.add(command) }
    fun addAll(vararg commands: Command?) = commands.forEach { add(it) }
    fun build(): Command = CompositeCommand(commands.toList())
}

fun buildCompositeCommand(block: CompositeCommandBuilder.() -> Unit): Command =
    CompositeCommandBuilder().apply(block).build()
