package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonId

// Empty click handler that ignores both arguments.
internal object WheelButtonsNoOp : (ButtonId, Boolean) -> Unit {
    /**
     * Stateless singleton, so every caller shares this one handler instance.
     */
    override fun invoke(buttonId: ButtonId, selected: Boolean) {
        // Do nothing
    }
}
