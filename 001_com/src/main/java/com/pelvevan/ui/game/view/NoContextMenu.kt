/*
 * Singleton implementing ContextWheelUiState that adds no members of its own.
 */
package com.pelvevan.ui.game.view

object NoContextMenu : ContextWheelUiState
