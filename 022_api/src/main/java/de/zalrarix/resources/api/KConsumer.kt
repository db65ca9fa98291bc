/*
 * Single-method callback that takes one value and returns nothing, used for resource-map change
 * notifications.
 */
package de.zalrarix.resources.api

interface KConsumer<T> {
    fun accept(t: T)
}
