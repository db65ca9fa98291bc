/*
 * Every index gets a null content type; out-of-range indexes still throw.
 */
package com.pelvevan.ui.game.view

class ItemContentTypeFunction(val items: List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return items[index].let { null }
    }
}
