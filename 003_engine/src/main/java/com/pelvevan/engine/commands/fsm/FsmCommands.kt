package com.pelvevan.engine.commands.fsm

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.NodeState
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.fsm.ProcedureFrame
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Base of the commands that change the current frame of the procedure stack.
 */
abstract class FrameCommand : Command {
    private lateinit var old: ProcedureFrame
    protected abstract fun change(frame: ProcedureFrame): ProcedureFrame
    override fun execute(state: Game) {
        val frame = state.stack.current ?: throw InvalidGameStateException("No procedure is running")
        old = frame
        state.stack.replaceCurrent(change(frame))
    }
    override fun undo(state: Game) { state.stack.replaceCurrent(old) }
}

/**
 * Moves the current procedure to [node].
 */
class GotoNode(val node: Node) : FrameCommand() {
    override fun change(frame: ProcedureFrame) = frame.copy(currentNode = node, nodeState = NodeState.NEW)
    override fun toString(): String = "GotoNode($node)"
}

/**
 * Ends the current procedure; the runner pops it and returns to its parent node.
 */
class ExitProcedure : FrameCommand() {
    override fun change(frame: ProcedureFrame) = frame.copy(exitRequested = true)
    override fun toString(): String = "ExitProcedure"
}

/**
 * Marks the current node as running its child procedure.
 */
class SetNodeState(val nodeState: NodeState) : FrameCommand() {
    override fun change(frame: ProcedureFrame) = frame.copy(nodeState = nodeState)
}

/**
 * Starts a procedure on top of the stack, at its initial node.
 */
class PushProcedure(val procedure: Procedure) : Command {
    override fun execute(state: Game) { state.stack.push(ProcedureFrame(procedure, procedure.initialNode)) }
    override fun undo(state: Game) { state.stack.pop() }
}

/**
 * Takes the current procedure off the stack.
 */
class PopProcedure : Command {
    private lateinit var old: ProcedureFrame
    override fun execute(state: Game) { old = state.stack.pop() }
    override fun undo(state: Game) { state.stack.push(old) }
}
