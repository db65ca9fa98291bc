package com.pelvevan.engine.statistics.probability

/**
 * The same value with -0.0 turned into 0.0, so zeros compare and print alike.
 */
val Double.preventNegativeZero: Double
    get() = if (this == 0.0) 0.0 else this
