package com.pelvevan.engine

import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.DieResult
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.fsm.PopProcedure
import com.pelvevan.engine.commands.fsm.PushProcedure
import com.pelvevan.engine.commands.fsm.SetNodeState
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.NodeState
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.fsm.ProcedureFrame
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.builder.UndoActionBehavior
import com.pelvevan.engine.statistics.probability.observation.ChanceObservation
import com.pelvevan.engine.statistics.probability.observation.ChanceObservationChange
import com.pelvevan.engine.statistics.probability.observation.RecordChanceObservation
import com.pelvevan.engine.statistics.probability.observation.UpdateChanceObservation
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Runs a game: holds the Game, its Rules and (in the game) the procedure stack. It starts a
 * procedure, then takes one GameAction at a time, runs the nodes until the next node that waits
 * for an action, and records what each action did as a GameDelta, which [undo] takes back.
 *
 * An action a node refuses (InvalidGameStateException) leaves the game as it was.
 */
class GameEngineController(val state: Game, val rules: Rules) {
    private val history = mutableListOf<GameDelta>()
    private var nextId = GameActionId(0)

    init {
        state.rules = rules
    }

    /** Every delta recorded and not undone, oldest first. */
    val deltas: List<GameDelta> get() = history

    /** The actions taken and not undone, in order. */
    val actions: List<GameAction> get() = history.mapNotNull { it.action }

    val currentProcedure: Procedure? get() = state.stack.currentProcedure
    val currentNode: Node? get() = state.stack.currentNode

    /** `true` while a node waits for an action. */
    val isWaitingForAction: Boolean get() = state.stack.currentNode is ActionNode && state.stack.current?.exitRequested == false

    /** The team whose coach must give the next action. */
    fun actionOwner(): TeamId? = (currentNode as? ActionNode)?.actionOwner(state, rules)?.id

    /**
     * Runs the setup commands, then starts [procedure] and runs it to its first action node (or
     * its end).
     */
    fun start(procedure: Procedure, vararg setup: Command): GameDelta = record(null, null) { recorder ->
        setup.forEach { recorder.execute(it) }
        enterProcedure(procedure, recorder)
        runUntilAction(recorder)
    }

    /**
     * Applies [action] at the node that waits for it and runs on to the next such node.
     */
    fun handleAction(action: GameAction): GameDelta {
        val node = currentNode as? ActionNode
            ?: throw InvalidGameStateException("No node is waiting for an action")
        val owner = node.actionOwner(state, rules)?.id
        return record(action, owner) { recorder ->
            recordChance(action, owner, recorder)
            recorder.steps.add(GameStep(currentProcedure!!, node))
            recorder.execute(node.applyAction(action, state, rules))
            runUntilAction(recorder)
        }
    }

    /**
     * Takes the last action back, as the rules allow. Returns the delta of the undo (its chance
     * observation changes reverse those of the action), or `null` if there is nothing to undo or
     * the rules forbid it.
     */
    fun undo(): GameDelta? {
        val last = history.lastOrNull() ?: return null
        if (last.action == null) return null
        when (rules.undoActionBehavior) {
            UndoActionBehavior.NOT_ALLOWED -> return null
            UndoActionBehavior.ONLY_NON_RANDOM_ACTIONS -> if (last.chanceObservations.isNotEmpty()) return null
            UndoActionBehavior.ALLOWED -> { }
        }
        last.commands.asReversed().forEach { it.undo(state) }
        history.removeLast()
        nextId = last.id
        val reversed = last.chanceObservations.asReversed().map {
            when (it) {
                is ChanceObservationChange.Recorded -> ChanceObservationChange.Removed(it.observation)
                is ChanceObservationChange.Updated -> ChanceObservationChange.Restored(state.chanceObservations[it.observation.index])
                is ChanceObservationChange.Restored -> ChanceObservationChange.Updated(it.observation)
                is ChanceObservationChange.Removed -> ChanceObservationChange.Recorded(it.observation)
            }
        }
        return GameDelta(last.id, last.action, last.owner, emptyList(), emptyList(), reversed, isUndo = true)
    }

    private class Recorder {
        val commands = mutableListOf<Command>()
        val steps = mutableListOf<GameStep>()
        val changes = mutableListOf<ChanceObservationChange>()
        lateinit var game: Game

        fun execute(command: Command?) {
            if (command == null) return
            command.execute(game)
            commands.add(command)
            when (command) {
                is RecordChanceObservation -> changes.add(ChanceObservationChange.Recorded(command.observation))
                is UpdateChanceObservation -> changes.add(ChanceObservationChange.Updated(command.observation))
            }
        }
    }

    private fun record(action: GameAction?, owner: TeamId?, block: (Recorder) -> Unit): GameDelta {
        val recorder = Recorder().also { it.game = state }
        try {
            block(recorder)
        } catch (e: Exception) {
            recorder.commands.asReversed().forEach { it.undo(state) }
            throw e
        }
        val delta = GameDelta(nextId, action, owner, recorder.steps.toList(), recorder.commands.toList(), recorder.changes.toList())
        nextId = nextId.next()
        history.add(delta)
        return delta
    }

    /**
     * Dice given as actions are recorded as chance observations. A die given while a reroll
     * source is in use is a reroll: the roll it replaces is marked as rerolled.
     */
    private fun recordChance(action: GameAction, owner: TeamId?, recorder: Recorder) {
        val dice: List<DieResult> = when (action) {
            is DieResult -> listOf(action)
            is DiceRollResults -> action.rolls
            else -> return
        }
        val reroll = state.rerollContextOrNull
        val rollType = currentProcedure?.rollType ?: reroll?.type
        val isReroll = reroll?.source != null && reroll.type == rollType
        if (isReroll) {
            val replaced = state.chanceObservations.lastOrNull { it is ChanceObservation.DiceRoll && it.rollType == rollType && !it.rerolled }
            if (replaced is ChanceObservation.DiceRoll) recorder.execute(UpdateChanceObservation(replaced.copy(rerolled = true)))
        }
        recorder.execute(
            RecordChanceObservation(
                ChanceObservation.DiceRoll(
                    index = state.chanceObservations.size,
                    rollType = rollType,
                    dieSides = dice.first().max.toInt(),
                    results = dice.map { it.value },
                    owner = owner,
                    isReroll = isReroll,
                )
            )
        )
    }

    private fun enterProcedure(procedure: Procedure, recorder: Recorder) {
        procedure.isValid(state, rules)
        recorder.execute(PushProcedure(procedure))
        recorder.execute(procedure.onEnterProcedure(state, rules))
    }

    private fun runUntilAction(recorder: Recorder) {
        var guard = 0
        while (true) {
            if (++guard > MAX_STEPS) throw InvalidGameStateException("Procedures did not reach an action node in $MAX_STEPS steps")
            val frame = state.stack.current ?: return
            if (frame.exitRequested) {
                recorder.execute(frame.procedure.onExitProcedure(state, rules))
                recorder.execute(PopProcedure())
                val parent = state.stack.current ?: return
                val parentNode = parent.currentNode as? ParentNode
                    ?: throw InvalidGameStateException("${frame.procedure} exited into a node that does not run children: ${parent.currentNode}")
                recorder.steps.add(GameStep(parent.procedure, parentNode))
                recorder.execute(parentNode.onExitNode(state, rules))
                checkMovedOn(parent)
                continue
            }
            when (val node = frame.currentNode) {
                is ActionNode -> return
                is ComputationNode -> {
                    recorder.steps.add(GameStep(frame.procedure, node))
                    recorder.execute(node.apply(state, rules))
                    checkMovedOn(frame)
                }
                is ParentNode -> {
                    if (frame.nodeState == NodeState.RUNNING_CHILD) {
                        throw InvalidGameStateException("$node is running a child that is not on the stack")
                    }
                    val skipTo = node.skipNodeFor(state, rules)
                    if (skipTo != null) {
                        recorder.execute(GotoNode(skipTo))
                        continue
                    }
                    recorder.steps.add(GameStep(frame.procedure, node))
                    recorder.execute(node.onEnterNode(state, rules))
                    recorder.execute(SetNodeState(NodeState.RUNNING_CHILD))
                    enterProcedure(node.getChildProcedure(state, rules), recorder)
                }
                else -> throw InvalidGameStateException("Unknown node type: $node")
            }
        }
    }

    private fun checkMovedOn(before: ProcedureFrame) {
        if (state.stack.current == before) {
            throw InvalidGameStateException("${before.currentNode} in ${before.procedure} did not move on (GotoNode or ExitProcedure)")
        }
    }

    companion object {
        private const val MAX_STEPS = 10_000
    }
}
