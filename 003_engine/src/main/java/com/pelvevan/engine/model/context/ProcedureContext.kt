package com.pelvevan.engine.model.context

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.reflect.KClass

/**
 * State a procedure shares with the procedures and nodes it runs (e.g. the players of a block).
 */
interface ProcedureContext

/**
 * The contexts of a game, in the order they were added.
 */
class ContextHolder {
    private val contexts = mutableListOf<ProcedureContext>()

    val all: List<ProcedureContext> get() = contexts

    /**
     * The context of the given type, counted from the newest: index 0 is the one added last.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ProcedureContext> getContext(type: KClass<T>, index: Int = 0): T? =
        contexts.asReversed().filter { type.isInstance(it) }.getOrNull(index) as T?

    /** The newest context of type [T]; throws if there is none. */
    inline fun <reified T : ProcedureContext> getContext(): T =
        getContext(T::class) ?: throw InvalidGameStateException("Missing context of type: ${T::class.simpleName}")

    /** Position of this very context, or else of the newest equal one, or -1. */
    fun indexOf(context: ProcedureContext): Int =
        contexts.indexOfLast { it === context }.takeIf { it >= 0 } ?: contexts.lastIndexOf(context)

    /** Position of the newest context of exactly this class, or -1. */
    fun indexOfNewest(type: KClass<out ProcedureContext>): Int = contexts.indexOfLast { it::class == type }

    internal fun add(context: ProcedureContext, at: Int = contexts.size) = contexts.add(at, context)

    internal fun set(index: Int, context: ProcedureContext): ProcedureContext = contexts.set(index, context)

    internal fun removeAt(index: Int): ProcedureContext = contexts.removeAt(index)
}

/**
 * The newest context of type [T]; throws if there is none.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
inline fun <reified T : ProcedureContext> Game.getContext(): T = this.getContext<T>()

/**
 * Throws unless a context of type [T] exists.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
inline fun <reified T : ProcedureContext> Game.assertContext() = this.assertContext<T>()
