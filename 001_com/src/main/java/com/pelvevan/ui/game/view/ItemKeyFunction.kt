/*
 * Builds item keys by passing each index and its items element to key.
 */
package com.pelvevan.ui.game.view

class ItemKeyFunction(val key: (Int, Any?) -> Any, val items: List<Any?>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
