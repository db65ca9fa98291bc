/*
 * Draws the action wheel and animates it from one state to the next. For as long as ActionWheel
 * stays in composition, it keeps one ItemAnimatable per button id and the last state it showed. On
 * each new state it first lays out the top and bottom buttons by angle, then launches the ring,
 * top and bottom animations side by side. Each button is placed on the ring from its animated
 * angle and drawn by WheelButton, which blocks clicks while a roll runs. animateRegion decides for
 * each button whether it enters, moves or leaves.
 */
package com.pelvevan.ui.game.view

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.dialogs.wheel.ButtonData
import com.pelvevan.ui.game.dialogs.wheel.ButtonId
import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode
import com.pelvevan.ui.toRadians
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Angles are in degrees, and screen y grows downward. So 270 puts a button straight above the
 * centre (cos 0, sin -1) and 90 puts it straight below.
 */
private const val TOP_CENTER_ANGLE = 270f
private const val BOTTOM_CENTER_ANGLE = 90f
/**
 * Degrees between neighbouring buttons of one region.
 */
private const val BUTTON_SPACING_ANGLE = 58f
/**
 * Duration in milliseconds of the ring and region animations that ActionWheel launches.
 */
private const val SHORT_ANIMATION_MS = 200

/**
 * The angle equal to [target] (mod 360) that lies nearest to [current], so that turning from
 * [current] to it never takes more than half a turn.
 */
fun shortestPathToTarget(current: Float, target: Float): Float {
    // Example: current 350, target 10. (10 - 350) % 360 = -340, +540 = 200, % 360 = 200, -180 =
    // 20, so the result is 370, a 20-degree turn rather than 340 back. Adding 540 keeps the second
    // % positive, since Kotlin's % keeps the dividend's sign.
    val delta = ((target - current) % 360f + 540f) % 360f - 180f
    return current + delta
}

/**
 * Moves one region of the wheel from the buttons [from] to the buttons [to] as [type] says;
 * buttons that are not in [to] any more fade out (or vanish, after an undo).
 */
suspend fun animateRegion(
    anims: Map<ButtonId, ItemAnimatable>,
    from: List<ButtonData>,
    to: List<ButtonData>,
    type: ButtonLayoutMode,
    animationDurationMs: Int,
) = coroutineScope {
    // Buttons in from but not in to are leaving. A leaving button with no animatable is skipped.
    val shown = to.map { it.id }.toSet()
    for (old in from.filter { it.id !in shown }) {
        val anim = anims[old.id] ?: continue
        // Each button animates in its own child coroutine, and coroutineScope returns only after
        // every child has ended.
        launch {
            // After an undo, or with a zero duration, a leaving button is hidden at once instead
            // of turning and fading.
            if (type == ButtonLayoutMode.EXPAND_UNDO || animationDurationMs == 0) {
                ActionWheelHideAlpha(anim)
            } else {
                // Turning and fading run together, and the child waits on the fade.
                launch { rotateToShortestPath(anim, old, animationDurationMs) }
                ActionWheelFadeOutAlpha(anim, animationDurationMs)
            }
        }
    }
    val wasShown = from.map { it.id }.toSet()
    for (button in to) {
        val anim = anims[button.id] ?: continue
        launch {
            when (type) {
                // A button that was already shown slides to its new angle. A new one goes through
                // snapAngleThenShowAlpha instead.
                ButtonLayoutMode.STABLE -> if (button.id in wasShown) {
                    animateAngleToShortestPath(anim, button, animationDurationMs)
                } else {
                    snapAngleThenShowAlpha(anim, button)
                }
                // The snap comes first; then the turn to the target angle and the fade-in run at
                // the same time.
                ButtonLayoutMode.EXPAND -> {
                    ActionWheelSnapToDefaultAngle(anim, button)
                    launch { animateAngleToTarget(anim, button, animationDurationMs) }
                    alphaFadeIn(anim, animationDurationMs)
                }
                // After an undo the button takes its target angle directly, with no spreading out.
                ButtonLayoutMode.EXPAND_UNDO -> ActionWheelSnapToTargetAngle(anim, button)
                // Only buttons with roll data go through animateButton; the others only turn.
                ButtonLayoutMode.ROLL -> if (button.animateRoll != null) {
                    animateButton(anims, button)
                } else {
                    animateButtonAngle(anims, button)
                }
            }
        }
    }
}

/**
 * Spreads the [buttons] of one region around [centerAngle].
 */
private fun layoutRegion(buttons: List<ButtonData>, centerAngle: Float) {
    // Centres the buttons on centerAngle. Three buttons at 270 get targets 212, 270 and 328, two
    // get 241 and 299, and a single one sits on the centre. The start angle is the centre for all
    // of them.
    buttons.forEachIndexed { index, button ->
        button.defaultStartingAngle = centerAngle
        button.targetAngle = centerAngle + (index - (buttons.size - 1) / 2f) * BUTTON_SPACING_ANGLE
    }
}

/**
 * The action wheel: a ring with the buttons of [state] on it, the top items over its centre and
 * the bottom items under it. It animates from the wheel it showed before to [state]; a button
 * runs its action when clicked, unless it is still rolling.
 */
@Composable
fun ActionWheel(
    state: ActionWheelUiState,
    modifier: Modifier = Modifier,
    radius: Dp = 80.dp,
    buttonSize: Dp = 64.dp,
    onButtonHover: (ButtonId, Boolean) -> Unit = WheelButtonsNoOp,
) {
    // Kept across states, so a button id shown again reuses its animatable and moves on from where
    // it stood.
    val anims = remember { mutableMapOf<ButtonId, ItemAnimatable>() }
    // Entries are never removed here. A button that has left stays in the map and is skipped when
    // drawn once its alpha reaches 0.
    val buttons = remember { mutableMapOf<ButtonId, ButtonData>() }
    // A one-slot array holds the previous state, so writing to it causes no recomposition. It
    // starts at NoActionWheel.
    val previous = remember { arrayOf<ActionWheelUiState>(NoActionWheel) }
    // The ring starts invisible until runRingAnimation changes this value.
    val ringAlpha = remember { Animatable(0f) }
    // Runs once per new state, during composition. That way, angles are set and animatables exist
    // before the LaunchedEffect below reads them. A new animatable starts at its region's centre
    // angle.
    remember(state) {
        layoutRegion(state.topItems, TOP_CENTER_ANGLE)
        layoutRegion(state.bottomItems, BOTTOM_CENTER_ANGLE)
        (state.topItems + state.bottomItems).forEach {
            buttons[it.id] = it
            anims.getOrPut(it.id) { ItemAnimatable(it.defaultStartingAngle) }
        }
    }
    // A new state cancels the animations still running for the previous one. It then starts these
    // three together, animating from the swapped-out state.
    LaunchedEffect(state) {
        val from = previous[0]
        previous[0] = state
        launch { runRingAnimation(state, 0.8f, SHORT_ANIMATION_MS, ringAlpha) }
        launch { runTopAnimation(state, from, false, anims, SHORT_ANIMATION_MS) }
        launch { runBottomAnimation(state, from, false, anims, SHORT_ANIMATION_MS) }
    }
    // With the defaults the box is 80 * 2 + 64 = 224 dp, leaving half a button of room outside the
    // ring. The offsets below are measured from this box's centre.
    Box(modifier.size(radius * 2 + buttonSize), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(radius * 2).alpha(ringAlpha.value)) {
            // The circle's radius is pulled in by half the stroke so that the 10 dp line stays
            // inside the canvas.
            val stroke = 10.dp.toPx()
            drawCircle(AlmerexTheme.rulebookPaper, radius = size.minDimension / 2 - stroke / 2, style = Stroke(width = stroke))
        }
        for ((id, button) in buttons) {
            val anim = anims.getValue(id)
            // A fully transparent button is not composed at all, so it takes no hover or click.
            if (anim.alpha.value <= 0f) continue
            val radians = anim.angleDegree.value.toRadians()
            WheelButton(
                button = button,
                anim = anim,
                size = buttonSize,
                onHover = onButtonHover,
                modifier = Modifier.offset {
                    // The offset is the point on the ring at the animated angle, plus the
                    // animatable's vertical offset. At 270 degrees and 80 dp, the button sits 80
                    // dp above the centre.
                    IntOffset(
                        (cos(radians) * radius.toPx()).roundToInt(),
                        (sin(radians) * radius.toPx() + anim.yOffset.value).roundToInt(),
                    )
                },
            )
        }
    }
}

/**
 * One button: a dice-coloured tile if it has roll data, red otherwise. It reports hover enter and
 * exit by id and runs its action on click.
 */
@Composable
private fun WheelButton(
    button: ButtonData,
    anim: ItemAnimatable,
    size: Dp,
    modifier: Modifier,
    onHover: (ButtonId, Boolean) -> Unit = MenuItemButtonNoOp,
) {
    // While a roll runs, the click is disabled and the label gives way to the current face, if
    // there is one.
    val rolling = anim.isAnimating.value
    val face = anim.displayFace.value
    Box(
        modifier
            .size(size)
            .graphicsLayer {
                // Alpha and rotation are read inside the graphics layer, so their frames change
                // the drawing without recomposing the button.
                alpha = anim.alpha.value
                rotationZ = anim.rotation.value
            }
            .background(if (button.animateRoll != null) AlmerexTheme.diceBackground else AlmerexTheme.rulebookRed, RoundedCornerShape(12.dp))
            .border(2.dp, AlmerexTheme.rulebookPaper, RoundedCornerShape(12.dp))
            .onPointerEvent(PointerEventType.Enter) { onHover(button.id, true) }
            .onPointerEvent(PointerEventType.Exit) { onHover(button.id, false) }
            .clickable(enabled = !rolling) { button.action() }
            .padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (rolling && face != null) "$face" else button.label(),
            color = AlmerexTheme.buttonTextColor,
            fontSize = 11.sp,
            lineHeight = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
