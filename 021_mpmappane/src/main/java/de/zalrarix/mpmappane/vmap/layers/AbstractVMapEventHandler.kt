package de.zalrarix.mpmappane.vmap.layers

/**
 * An abstract default implementation of [VMapEventHandler] that
 * does not handle any event. Each method simply returns false.
 */
abstract class AbstractVMapEventHandler : VMapEventHandler {
    /**
     * Every event is left unhandled by returning false, so a subclass overrides only the events it
     * reacts to.
     */
    override fun focus(location: CoordinateTriple): Boolean = false
    override fun select(location: CoordinateTriple): Boolean = false
    override fun metaSelect(location: CoordinateTriple): Boolean = false
    override fun action(location: CoordinateTriple): Boolean = false
    override fun move(
        location: CoordinateTriple,
        deltaX: Double,
        deltaY: Double,
        id: Long
    ): Boolean = false
    override fun endMove(location: CoordinateTriple, id: Long): Boolean = false
    override fun scale(location: CoordinateTriple, factor: Double): Boolean = false
}
