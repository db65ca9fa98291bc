package com.pelvevan.engine.statistics.probability.observation

/**
 * A change to the sequence of chance observations, as recorded in a game delta.
 */
sealed class ChanceObservationChange {
    abstract val observation: ChanceObservation

    /** A new observation appended at the end. */
    data class Recorded(override val observation: ChanceObservation) : ChanceObservationChange()

    /** An existing observation replaced by a newer version of it. */
    data class Updated(override val observation: ChanceObservation) : ChanceObservationChange()

    /** An earlier version of an observation put back when an update is undone. */
    data class Restored(override val observation: ChanceObservation) : ChanceObservationChange()

    /** The newest observation taken away when its roll is undone. */
    data class Removed(override val observation: ChanceObservation) : ChanceObservationChange()
}
