package com.pelvevan.ui.game.animations

import androidx.compose.ui.geometry.Offset
import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.bb2025.procedures.actions.pass.PassStep
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.CompositeCommand
import com.pelvevan.engine.common.commands.SetFanFactor
import com.pelvevan.engine.common.commands.SetScore
import com.pelvevan.engine.common.procedures.FullGame
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.locations.Location
import com.pelvevan.engine.model.locations.PitchCoordinate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * An animation the game view plays over the pitch for a game event.
 */
sealed interface GameAnimation

/** The confetti of a touchdown, shot from the end zone of the team that scored. */
data class ConfettiAnimation(
    val homeTeamScored: Boolean,
    val duration: Duration = 3.seconds,
    val burstDuration: Duration = 2.seconds,
    val particleCount: Int = 80,
    val shotCount: Int = 4,
    val shotDelay: Duration = 250.milliseconds,
    val colors: List<Long> = listOf(0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFFFFFFFF),
) : GameAnimation

/** The fans each team brought, shown after the pre-game's fan factor roll. */
data class FanFactorResultAnimation(
    val homeTeam: Team,
    val awayTeam: Team,
    val totalHomeFans: String,
    val totalAwayFans: String,
    val teamFadeInDurationMillis: Int = 500,
    val valueFadeDurationMillis: Int = 400,
    val valueTranslateDurationMillis: Int = 500,
    val fadeOutDelayMills: Int = 1500,
) : GameAnimation

/** The game's logo, shown when a game starts. */
data class LogoAnimation(val durationMillis: Int = 1000) : GameAnimation

/** How fast the game view plays its animations: 1 is normal, less is faster. */
interface UiController {
    val animationSpeedFactor: Float
}

/** The ball flying from the square [from] to the square [to]. */
data class PassAnimation(val from: PitchCoordinate, val to: PitchCoordinate, val uiController: UiController) : GameAnimation {
    /** Where the ball is drawn ([x], [y] in pixels on the pitch) and how big. */
    data class BallState(val x: Float, val y: Float, val scale: Float)

    /**
     * The flight between the pixel offsets [start] and [end]: its length (longer for longer
     * passes), and the ball's state at each second of it; the ball grows towards the middle of the
     * flight as it rises.
     */
    fun getStateCalculator(start: Offset, end: Offset): Pair<Duration, (Float) -> BallState> {
        val distance = hypot(end.x - start.x, end.y - start.y)
        val duration = (2000 + distance * 8).toInt().milliseconds
        val seconds = duration.inWholeMilliseconds / 1000f
        return duration to { time ->
            val t = (time / seconds).coerceIn(0f, 1f)
            BallState(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t, 1f + sin(t * PI).toFloat())
        }
    }
}

/**
 * The animations of the game events that an engine step shows, to be played one after the other;
 * an animation leaves the queue when its view reports it finished. Nothing is queued while
 * [enabled] says animations are off.
 */
class AnimationQueue(private val enabled: () -> Boolean = { true }) : UiController {
    override val animationSpeedFactor: Float = 1f

    private val queue = MutableStateFlow<List<IndexedValue<GameAnimation>>>(emptyList())
    private var queued = 0

    /** The animation playing now with its number in the game, or `null`. */
    fun observe() = queue.map { it.firstOrNull() }

    val pending: List<GameAnimation> get() = queue.value.map { it.value }

    /**
     * Queues the animations of what [delta] did to [game]: the logo when the game starts, the
     * fans after the fan factor roll, the ball's flight from [ballBefore] after a pass, the
     * confetti after a touchdown. An undo plays none.
     */
    fun onDelta(delta: GameDelta, ballBefore: Location?, game: Game) {
        if (delta.isUndo || !enabled()) return
        val commands = delta.commands.flatMap { flatten(it) }
        val added = buildList {
            if (delta.action == null && game.stack.all.firstOrNull()?.procedure == FullGame) add(LogoAnimation())
            if (commands.any { it is SetFanFactor }) {
                add(FanFactorResultAnimation(game.homeTeam, game.awayTeam, "${game.homeTeam.fanFactor}", "${game.awayTeam.fanFactor}"))
            }
            val to = game.ball.location
            if (delta.steps.any { it.procedure == PassStep } && ballBefore is PitchCoordinate && to is PitchCoordinate && to != ballBefore) {
                add(PassAnimation(ballBefore, to, this@AnimationQueue))
            }
            commands.filterIsInstance<SetScore>().forEach { add(ConfettiAnimation(homeTeamScored = it.team.isHomeTeam)) }
        }
        queue.value += added.map { IndexedValue(queued++, it) }
    }

    /** The animation playing now is over. */
    fun notifyAnimationFinished() {
        queue.value = queue.value.drop(1)
    }

    private fun flatten(command: Command): List<Command> =
        if (command is CompositeCommand) command.commands.flatMap { flatten(it) } else listOf(command)
}
