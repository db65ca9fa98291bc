package com.pelvevan.ui.game.view.pitch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.game.UiPlayer
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.viewmodel.PitchDetails
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import com.pelvevan.ui.game.viewmodel.SquareLayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.pelvevan.ui.utils.pixelSize
import kotlin.math.min

/**
 * The pitch's size in pixels: [squareSize] per square, [borderPx] around the squares.
 */
data class PitchSizeData(
    val squareSize: Size,
    val borderPx: Int,
    val pitchWidth: Int,
    val pitchHeight: Int,
) {
    val totalPitchWidthPx: Int get() = squareSize.width.toInt() * pitchWidth + 2 * borderPx
    val totalPitchHeightPx: Int get() = squareSize.height.toInt() * pitchHeight + 2 * borderPx
}

data class PitchData(val size: PitchSizeData)

val LocalPitchData = staticCompositionLocalOf<PitchData> { error("No pitch shown") }

/**
 * Square size that fits [pitchWidth] squares and the border into [availableWidth]; square squares
 * when [isProportional], else as high as they are wide too (the pitch has only one free measure).
 */
fun calculatePitchSizeData(
    availableWidth: Dp,
    density: Density,
    pitchWidth: Int,
    pitchHeight: Int,
    pitchBorder: Dp,
    isProportional: Boolean,
): PitchSizeData {
    val borderPx = with(density) { pitchBorder.roundToPx() }
    val square = ((with(density) { availableWidth.roundToPx() } - 2 * borderPx) / pitchWidth).coerceAtLeast(1).toFloat()
    return PitchSizeData(Size(square, square), borderPx, pitchWidth, pitchHeight)
}

/**
 * The pointer events a square reacts to.
 */
enum class SquarePointerEventType(val type: PointerEventType) {
    EnterSquare(PointerEventType.Enter),
    ExitSquare(PointerEventType.Exit),
}

/**
 * Calls [action] on [type] over the square [coordinate] that this box covers.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.almerexPointerEvent(type: SquarePointerEventType, coordinate: PitchCoordinate, action: () -> Unit): Modifier =
    onPointerEvent(type.type) { action() }

@JvmName("almerexSquareOf")
fun almerexSquare(modifier: Modifier, size: PitchSizeData, coordinate: PitchCoordinate): Modifier = modifier.almerexSquare(size, coordinate)

/**
 * Places a box exactly on [coordinate]'s square.
 */
fun Modifier.almerexSquare(size: PitchSizeData, coordinate: PitchCoordinate): Modifier =
    offset { IntOffset(size.borderPx + coordinate.x * size.squareSize.width.toInt(), size.borderPx + coordinate.y * size.squareSize.height.toInt()) }
        .pixelSize(IntSize(size.squareSize.width.toInt(), size.squareSize.height.toInt()))

/**
 * The pitch of [viewModel]'s latest snapshot: the grass in the weather's colour, the lines, the
 * square under the mouse, the players on their squares (home blue, away red; lying down faded,
 * stunned ringed), the push arrows and the ball.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Pitch(
    modifier: Modifier,
    viewModel: PitchViewModel,
    pitchBorder: Dp = 2.dp,
    onSquareClick: (PitchCoordinate) -> Unit = {},
    overlay: @Composable (PitchSizeData) -> Unit = {},
) {
    val snapshotFlow = remember(viewModel) { viewModel.observeSnapshot() }
    val snapshot by snapshotFlow.collectAsState(null)
    val detailsFlow = remember(viewModel) { viewModel.observePitchDetails() }
    val details by detailsFlow.collectAsState(PitchDetails.NICE)
    val rules = viewModel.rules
    val wheel by remember(viewModel) { viewModel.actionWheelViewModel.observe() }.collectAsState()
    SideEffect { viewModel.sharedPitchData.actionWheelVisible.value = wheel != null }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        val width = min(maxWidth.value, maxHeight.value * rules.fieldWidth / rules.fieldHeight).dp
        val size = remember(width, density) { calculatePitchSizeData(width, density, rules.fieldWidth, rules.fieldHeight, pitchBorder, true) }
        SideEffect { viewModel.sharedPitchData.size = size }
        fun squareAt(x: Float, y: Float) = PitchCoordinate(((x - size.borderPx) / size.squareSize.width).toInt(), ((y - size.borderPx) / size.squareSize.height).toInt())
        CompositionLocalProvider(LocalPitchData provides PitchData(size)) {
            Box(
                Modifier.pixelSize(IntSize(size.totalPitchWidthPx, size.totalPitchHeightPx)).background(AlmerexTheme.white).onGloballyPositioned {
                    viewModel.pitchCoordinates = SquareLayoutCoordinates(PitchCoordinate(0, 0), it.positionInRoot(), it.boundsInRoot())
                }.pointerInput(size) {
                    detectTapGestures { (x, y) ->
                        val square = squareAt(x, y)
                        if (square.x in 0 until size.pitchWidth && square.y in 0 until size.pitchHeight) onSquareClick(square)
                    }
                }.onPointerEvent(PointerEventType.Move) { event ->
                    event.changes.first().position.let { viewModel.highlights.value = squareAt(it.x, it.y) }
                }.onPointerEvent(PointerEventType.Exit) { viewModel.highlights.value = null },
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    val square = size.squareSize.width
                    val border = size.borderPx.toFloat()
                    drawRect(details.grassColor, Offset(border, border), Size(square * size.pitchWidth, square * size.pitchHeight))
                    for (x in 0..size.pitchWidth) {
                        val line = x == 1 || x == size.pitchWidth - 1 || x == size.pitchWidth / 2
                        drawLine(Color.White.copy(alpha = if (line) 0.9f else 0.25f), Offset(border + x * square, border), Offset(border + x * square, border + square * size.pitchHeight), if (line) 2f else 1f)
                    }
                    for (y in 0..size.pitchHeight) {
                        drawLine(Color.White.copy(alpha = 0.25f), Offset(border, border + y * square), Offset(border + square * size.pitchWidth, border + y * square))
                    }
                }
                PitchHoverUnderlayLayer(viewModel)
                snapshot?.players?.forEach { player -> player.coordinate?.let { PlayerOnPitch(player, size, it) } }
                DirectionArrowsLayer(viewModel)
                snapshot?.ball?.let {
                    Image(ICON_FACTORY.ball, "Ball", Modifier.almerexSquare(size, it).alpha(0.9f))
                }
                overlay(size)
            }
        }
    }
}

@Composable
private fun PlayerOnPitch(player: UiPlayer, size: PitchSizeData, coordinate: PitchCoordinate) {
    val color = if (player.isHomeTeam) AlmerexTheme.homeTeamColor else AlmerexTheme.awayTeamColor
    val standing = player.state == PlayerPitchState.STANDING
    Box(Modifier.almerexSquare(size, coordinate), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize(0.85f)
                .alpha(if (standing) 1f else 0.5f)
                .background(color, CircleShape)
                .border(if (player.state == PlayerPitchState.STUNNED) 3.dp else 1.dp, AlmerexTheme.white, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            val fontSize = with(LocalDensity.current) { (size.squareSize.height * 0.4f).toSp() }
            Text(player.number.toString(), color = AlmerexTheme.white, fontSize = fontSize, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
