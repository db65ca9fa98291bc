/*
 * Undoable commands that add, replace or remove procedure contexts in the game state. Each one
 * records the position it changed, and undo puts the context back at that same index, so the order
 * of contexts stays as it was. A missing context throws InvalidGameStateException before anything
 * is changed.
 */
package com.pelvevan.engine.commands.context

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.reflect.KClass

/**
 * Adds a context as the newest one.
 */
class AddContext(val context: ProcedureContext) : Command {
    override fun execute(state: Game) { state.contexts.add(context) }
    /**
     * Undo removes the first entry that indexOf finds equal to this context.
     */
    override fun undo(state: Game) { state.contexts.removeAt(state.contexts.indexOf(context)) }
}

/**
 * Replaces the newest context of the same class with [context].
 */
class UpdateContext(val context: ProcedureContext) : Command {
    private var index = -1
    private lateinit var old: ProcedureContext
    override fun execute(state: Game) {
        index = state.contexts.indexOfNewest(context::class)
        // The check fails before any change is made, so a failed update leaves no effect to undo.
        if (index < 0) throw InvalidGameStateException("Missing context of type: ${context::class.simpleName}")
        // The value returned by set is the replaced context, and undo writes it back at the same
        // index.
        old = state.contexts.set(index, context)
    }
    override fun undo(state: Game) { state.contexts.set(index, old) }
}

/**
 * Removes the newest context of the given type.
 */
class RemoveContextUsingType(val type: KClass<out ProcedureContext>) : Command {
    private var index = -1
    private lateinit var old: ProcedureContext
    override fun execute(state: Game) {
        val context = state.contexts.getContext(type)
            ?: throw InvalidGameStateException("Missing context of type: ${type.simpleName}")
        index = state.contexts.indexOf(context)
        old = state.contexts.removeAt(index)
    }
    /**
     * The removed context goes back at its old index, not at the end.
     */
    override fun undo(state: Game) { state.contexts.add(old, index) }
}

/**
 * This lets callers write RemoveContextUsingType<SomeContext>() instead of passing a KClass.
 */
inline fun <reified T : ProcedureContext> RemoveContextUsingType(): RemoveContextUsingType = RemoveContextUsingType(T::class)

/**
 * Removes this very context.
 */
class RemoveContextUsingReference(val context: ProcedureContext) : Command {
    private var index = -1
    override fun execute(state: Game) {
        index = state.contexts.indexOf(context)
        // A context that is not found throws, so undo never runs with index -1.
        if (index < 0) throw InvalidGameStateException("Context not found: $context")
        state.contexts.removeAt(index)
    }
    override fun undo(state: Game) { state.contexts.add(context, index) }
}
