/*
 * Callable with no arguments that makes the model leave move-players-freely mode.
 */
package com.pelvevan.ui.menu

class ExitMovePlayersFreelyModeAction(
    private val model: GameScreenModel
) : Function0<Unit> {
    override fun invoke() {
        model.exitMovePlayersFreelyMode()
    }
}
