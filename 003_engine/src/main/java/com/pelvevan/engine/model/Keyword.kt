package com.pelvevan.engine.model

/**
 * Common interface for the different categories of keywords.
 */
sealed interface Keyword {
    /**
     * Shared text lets callers show any keyword without knowing its category.
     */
    val description: String
}
