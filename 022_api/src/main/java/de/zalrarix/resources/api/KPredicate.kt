/*
 * Single-method yes-or-no test on one value, used to select resources for auto-update.
 */
package de.zalrarix.resources.api

interface KPredicate<T> {
    fun test(t: T) : Boolean
}
