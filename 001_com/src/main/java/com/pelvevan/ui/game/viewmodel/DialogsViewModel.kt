package com.pelvevan.ui.game.viewmodel

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.ui.game.dialogs.DicePoolUserInputDialog
import com.pelvevan.ui.menu.GameScreenModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The dialog the game shows, and the answer the coach gives in it.
 */
class DialogsViewModel(private val game: GameScreenModel) {
    val dialog = MutableStateFlow<DicePoolUserInputDialog?>(null)

    /**
     * An answer to a dialog that no longer matches the game's next action is dropped.
     */
    fun userActionSelected(id: GameActionId, action: GameAction) {
        dialog.value = null
        game.act(ExtraActions(id, listOf(action)))
    }
}
