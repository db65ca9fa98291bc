package de.zalrarix.mpmappane.vmap.layers

/**
 * Handles events like focus or selection for a vMapLayer.
 * Each event carries its location as a [CoordinateTriple].
 */
interface VMapEventHandler {
    /**
     * Each event returns a Boolean; AbstractVMapEventHandler returns false for every one of them.
     */
    fun focus(location: CoordinateTriple): Boolean
    fun select(location: CoordinateTriple): Boolean
    fun metaSelect(location: CoordinateTriple): Boolean
    fun action(location: CoordinateTriple): Boolean
    /**
     * move and endMove both take an id, so move calls can be tied to the endMove that follows
     * them.
     */
    fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, id: Long): Boolean
    fun endMove(location: CoordinateTriple, id: Long): Boolean
    fun scale(location: CoordinateTriple, factor: Double): Boolean
}
