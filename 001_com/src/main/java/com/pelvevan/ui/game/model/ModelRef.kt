package com.pelvevan.ui.game.model

/**
 * A reference to the engine's mutable [model] (a player, a team) under its [id]. Each wrapper is a
 * new value, so a flow that emits the same engine object again after it changed still notifies.
 */
class ModelRef<out T>(val id: Any?, val model: T)
