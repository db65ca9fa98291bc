/*
 * Key lookup by index forwards the index and items[index] to key.
 */
package com.pelvevan.ui.game.view

class NestedItemKeyFunction(val key: (Int, Any?) -> Any, val items: List<Any?>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
