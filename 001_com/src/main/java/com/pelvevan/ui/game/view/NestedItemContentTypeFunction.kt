/*
 * Yields null for each valid index; an invalid one throws from items[index].
 */
package com.pelvevan.ui.game.view

class NestedItemContentTypeFunction(val items: List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return items[index].let { null }
    }
}
