package com.pelvevan.ui.game.viewmodel

import com.pelvevan.engine.rules.Rules
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.menu.PitchDetailsCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * What the pitch draws: the game's snapshots under [rules].
 */
class PitchViewModel(val rules: Rules, private val snapshots: Flow<UiGameSnapshot>) {
    fun observeSnapshot(): Flow<UiGameSnapshot> = snapshots

    /**
     * The pitch as the weather of each snapshot shows it.
     */
    fun observePitchDetails(): Flow<PitchDetails> = flow { snapshots.collect(PitchDetailsCollector(this)) }
}
