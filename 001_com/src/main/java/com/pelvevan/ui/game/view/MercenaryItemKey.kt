/*
 * Builds a lazy list key for each index by passing that index and its item to key.
 */
package com.pelvevan.ui.game.view

internal class MercenaryItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val it = items[index]
        return key(index, it)
    }
}
