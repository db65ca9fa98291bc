package com.pelvevan.ui.game.viewmodel

/**
 * UI model responsible for displaying various errors to the user and when that happens.
 */
data class ErrorDialog(
    val visible: Boolean,
    val title: String,
    val message: String? = null,
    val error: Throwable? = null,
    val onDismiss: (() -> Unit)? = null,
    val dismissButtonText: String = "Close",
    val secondaryAction: (() -> Unit)? = null,
    val secondaryButtonText: String = "Save Game"
)
