/*
 * Turns a key function taking index and row into a lambda that takes only the index and reads the
 * row from items.
 */
package com.pelvevan.ui.menu.challenges

import com.pelvevan.ui.menu.challenges.data.ChallengeRow

@Suppress("NOTHING_TO_INLINE")
internal inline fun ChallengeItemKey(noinline key: (index: Int, item: ChallengeRow) -> Any, items: List<ChallengeRow>) = { index: Int ->
    key(index, items[index])
}
