package com.pelvevan.ui.game.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.UiPitchSquare
import com.pelvevan.ui.game.UiPlayer
import com.pelvevan.ui.game.animations.AnimationQueue
import com.pelvevan.ui.game.view.pitch.PitchSizeData
import com.pelvevan.ui.menu.PitchDetailsCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * What the pitch draws: the game's snapshots under [rules], the square under the mouse
 * ([highlights]) and the action wheel of [actionWheelViewModel] (none in a replay); the views over
 * the pitch report their animations finished to [animations].
 */
class PitchViewModel(
    val rules: Rules,
    private val snapshots: Flow<UiGameSnapshot>,
    val actionWheelViewModel: ActionWheelViewModel = ActionWheelViewModel {},
    private val animations: AnimationQueue? = null,
) {
    val sharedPitchData = SharedPitchData(rules)
    val highlights = MutableStateFlow<PitchCoordinate?>(null)
    private val coordinates = (0 until rules.fieldWidth).flatMap { x -> (0 until rules.fieldHeight).map { y -> PitchCoordinate(x, y) } }

    /** Where the pitch lies in the window, as its layout last told. */
    var pitchCoordinates by mutableStateOf(SquareLayoutCoordinates(PitchCoordinate(0, 0), Offset.Zero, Rect.Zero))

    /** Where each square lies in the window, from the pitch's place and size. */
    val squareOffsets: Map<PitchCoordinate, SquareLayoutCoordinates>
        get() = sharedPitchData.size.let { size ->
            coordinates.associateWith {
                val at = pitchCoordinates.positionInRoot + Offset(size.borderPx + it.x * size.squareSize.width, size.borderPx + it.y * size.squareSize.height)
                SquareLayoutCoordinates(it, at, Rect(at, size.squareSize))
            }
        }

    fun observeSnapshot(): Flow<UiGameSnapshot> = snapshots

    /**
     * Every square of the pitch with what it shows and the player on it.
     */
    fun observePitch(): Flow<Map<PitchCoordinate, Pair<UiPitchSquare, UiPlayer?>>> = snapshots.map { snapshot ->
        val players = snapshot.players.filter { it.coordinate != null }.associateBy { it.coordinate!! }
        coordinates.associateWith { (snapshot.squares[it] ?: UiPitchSquare(it)) to players[it] }
    }

    /**
     * The pitch as the weather of each snapshot shows it.
     */
    fun observePitchDetails(): Flow<PitchDetails> = flow { snapshots.collect(PitchDetailsCollector(this)) }

    fun notifyAnimationFinished() {
        animations?.notifyAnimationFinished()
    }
}

/**
 * What the pitch tells the views over it: its [size] as last drawn, and whether the action wheel is
 * shown.
 */
class SharedPitchData(rules: Rules) {
    var size by mutableStateOf(PitchSizeData(Size.Zero, 0, rules.fieldWidth, rules.fieldHeight))
    internal val actionWheelVisible = mutableStateOf(false)

    fun isActionWheelVisible(): State<Boolean> = actionWheelVisible
}
