package com.pelvevan.engine.fsm

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules

/**
 * A step of a procedure.
 */
abstract class Node {
    override fun toString(): String = this::class.simpleName ?: this::class.java.name.substringAfterLast('.')
}

/**
 * A node that runs a child procedure: [onEnterNode], then the child from start to end, then
 * [onExitNode], which must move on (GotoNode or ExitProcedure).
 */
abstract class ParentNode : Node() {
    open fun onEnterNode(state: Game, rules: Rules): Command? = null

    abstract fun getChildProcedure(state: Game, rules: Rules): Procedure

    abstract fun onExitNode(state: Game, rules: Rules): Command

    /**
     * The node to go to instead of running this one, or `null` to run it.
     */
    open fun skipNodeFor(state: Game, rules: Rules): Node? = null
}

/**
 * A node that needs no decision: it computes its commands from the state, and they must move on.
 */
abstract class ComputationNode : Node() {
    abstract fun apply(state: Game, rules: Rules): Command
}

/**
 * A node that waits for a game action (a coach's decision or a die result).
 */
abstract class ActionNode : Node() {
    /**
     * The team whose coach must act here; by default the active team.
     */
    open fun actionOwner(state: Game, rules: Rules): Team? = state.activeTeam

    /**
     * The commands for the given action; throws InvalidGameStateException for an action this node
     * does not take.
     */
    abstract fun applyAction(action: GameAction, state: Game, rules: Rules): Command
}
