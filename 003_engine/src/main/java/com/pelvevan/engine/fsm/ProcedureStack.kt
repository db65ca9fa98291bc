package com.pelvevan.engine.fsm

/**
 * Whether a frame's current node has started its child procedure.
 */
enum class NodeState {
    NEW,
    RUNNING_CHILD,
}

/**
 * A running procedure, its current node and whether it was asked to exit.
 */
data class ProcedureFrame(
    val procedure: Procedure,
    val currentNode: Node,
    val nodeState: NodeState = NodeState.NEW,
    val exitRequested: Boolean = false,
)

/**
 * The procedures being run; the last frame is the one running now. Only commands change it, so
 * every change can be undone.
 */
class ProcedureStack {
    private val frames = mutableListOf<ProcedureFrame>()

    val all: List<ProcedureFrame> get() = frames
    val isEmpty: Boolean get() = frames.isEmpty()
    val current: ProcedureFrame? get() = frames.lastOrNull()
    val currentProcedure: Procedure? get() = current?.procedure
    val currentNode: Node? get() = current?.currentNode

    fun currentNode(): Node? = currentNode

    internal fun push(frame: ProcedureFrame) = frames.add(frame)
    internal fun pop(): ProcedureFrame = frames.removeLast()
    internal fun replaceCurrent(frame: ProcedureFrame): ProcedureFrame = frames.set(frames.lastIndex, frame)
}
