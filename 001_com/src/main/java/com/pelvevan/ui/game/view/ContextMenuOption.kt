package com.pelvevan.ui.game.view

/**
 * An entry of the context menu: its [title] and what choosing it does.
 */
data class ContextMenuOption(val title: String, val command: () -> Unit)
