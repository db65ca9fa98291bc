/*
 * Gives a lazy list content type for each index, and returns null for every item.
 */
package com.pelvevan.ui.game.view

internal class MercenaryItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return when (items[index]) {
            else -> null
        }
    }
}
