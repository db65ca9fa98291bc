/*
 * Routes min, max, abs and sqrt to java.lang.Math, except the Int min and max, which compare their
 * arguments directly.
 */
package de.zalrarix.kts.support.math3.util

object FastMath {
    fun min(a: Int, b: Int) = if (a <= b) a else b
    fun min(a: Double, b: Double) = Math.min(a, b)
    fun max(a: Int, b: Int) = if (a <= b) b else a
    fun max(a: Double, b: Double) = Math.max(a, b)
    fun abs(x: Int) = Math.abs(x)
    fun abs(x: Double) = Math.abs(x)
    fun sqrt(a: Double) = Math.sqrt(a)
}
