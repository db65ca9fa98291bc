package com.pelvevan.ui.game.view

/**
 * How an entry of a sidebar list stands: [READY] to be picked (a player who may still act or be
 * set up), [ACTIVE] while it is the one picked, [NOT_READY] otherwise.
 */
enum class SidebarEntryState {
    NOT_READY,
    READY,
    ACTIVE,
}
