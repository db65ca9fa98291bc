/*
 * These report commands add a message to state.reports on execute and remove the last one on undo.
 * Undos must therefore run in the reverse order of executes.
 */
package com.pelvevan.engine.common.reports

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * A line added to the game's report log.
 */
abstract class LogReport : Command {
    abstract val message: String
    override fun execute(state: Game) { state.reports.add(message) }
    override fun undo(state: Game) { state.reports.removeLast() }
    override fun toString(): String = message
}

class ReportSkillUsed(val player: Player, val skill: SkillType) : LogReport() {
    /**
     * The message is built once, from the player's name when the report is created.
     */
    override val message: String = "${player.name} uses ${skill.description}"
}

class SimpleReport(override val message: String) : LogReport()
