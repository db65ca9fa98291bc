package com.pelvevan.engine.fsm

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import kotlinx.serialization.Serializable

/**
 * A state machine of nodes. The runner enters it at [initialNode]; nodes move on with GotoNode and
 * leave with ExitProcedure. The enter and exit commands run when the procedure is pushed onto and
 * popped from the stack.
 */
@Serializable
abstract class Procedure {
    abstract val initialNode: Node

    abstract fun onEnterProcedure(state: Game, rules: Rules): Command?

    abstract fun onExitProcedure(state: Game, rules: Rules): Command?

    /**
     * Throws if the game state does not allow this procedure to start (e.g. a context is missing).
     */
    open fun isValid(state: Game, rules: Rules) { }

    /**
     * What the dice given to this procedure are rolled for, if it rolls dice.
     */
    open val rollType: DiceRollType? get() = null

    override fun toString(): String = this::class.simpleName ?: "Procedure"
}
