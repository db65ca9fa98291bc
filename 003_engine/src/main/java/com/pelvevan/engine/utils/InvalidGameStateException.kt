package com.pelvevan.engine.utils

/**
 * Thrown when the game state does not allow what a procedure, node or action asks for.
 */
class InvalidGameStateException(message: String) : RuntimeException(message)
