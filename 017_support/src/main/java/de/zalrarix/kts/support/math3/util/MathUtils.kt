/*
 * Hashes a double through its own hashCode, and turns a null argument into a NullArgumentException
 * while letting any non-null value pass.
 */
package de.zalrarix.kts.support.math3.util

import de.zalrarix.kts.support.math3.exception.NullArgumentException

object MathUtils {
    fun hash(value: Double): Int {
        return value.hashCode()
    }

    fun checkNotNull(o: Any?) {
        if (o == null) {
            throw NullArgumentException()
        }
    }
}
