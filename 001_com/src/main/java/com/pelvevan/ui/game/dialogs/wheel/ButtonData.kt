package com.pelvevan.ui.game.dialogs.wheel

/**
 * Identifies a button of the action wheel; its animation state is kept under this id.
 */
data class ButtonId(val id: String)

/**
 * A button of the action wheel. [targetAngle] and [defaultStartingAngle] (degrees, 0 to the right,
 * clockwise) are set by the wheel's layout when the button is shown.
 */
interface ButtonData {
    val id: ButtonId
    val label: () -> String
    val action: () -> Unit
    val animateRoll: RollAnimationData<*>?
    var targetAngle: Float
    var defaultStartingAngle: Float
}

/**
 * A button that runs [action] when pressed.
 */
data class ActionButtonData(
    override val id: ButtonId,
    override val label: () -> String,
    override val action: () -> Unit,
    override val animateRoll: RollAnimationData<*>? = null,
) : ButtonData {
    override var targetAngle = 0f
    override var defaultStartingAngle = 0f
}

/**
 * The faces a button shows while its die rolls: [startingValue], [intermediateValue], then the
 * result [endValue], held for [additionalDelayAfterRoll] before the button takes clicks again.
 */
data class RollAnimationData<T>(
    val startingValue: T,
    val intermediateValue: T,
    val endValue: T,
    val additionalDelayAfterRoll: Long? = null,
)

/**
 * How a region of the wheel moves from its old buttons to its new ones.
 */
enum class ButtonLayoutMode {
    /** The buttons stand at their angles at once. */
    STABLE,
    /** The buttons unfold from the region's centre and fade in. */
    EXPAND,
    /** After an undo: the buttons stand at once and the old ones vanish. */
    EXPAND_UNDO,
    /** The buttons that show a die roll it (see [RollAnimationData]). */
    ROLL,
}
