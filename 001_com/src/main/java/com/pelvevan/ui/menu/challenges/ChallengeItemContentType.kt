package com.pelvevan.ui.menu.challenges

import com.pelvevan.ui.menu.challenges.data.ChallengeRow

// Rows share a single, unspecified content type.
@Suppress("NOTHING_TO_INLINE")
internal inline fun ChallengeItemContentType(items: List<ChallengeRow>) = { index: Int ->
    items[index]
    null
}
